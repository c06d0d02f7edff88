/*
 * Only a Boolean true enables it; a missing key or the string "true" leaves web checkout off.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import com.mihoyo.combo.config.ConfigCenter

object WebCheckoutConfig {
    /** 配置 enable_web_checkout 为 true 时开启 Web Checkout */
    @JvmStatic
    fun isEnabled(): Boolean = ConfigCenter.prodConfig().config["enable_web_checkout"] == true
}
