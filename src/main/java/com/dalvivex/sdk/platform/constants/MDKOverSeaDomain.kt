/*
 * Builds the pay-limit page URL from the configured base, appending uid, token and lang as encoded
 * query parameters after any query the base already has.
 */
package com.dalvivex.sdk.platform.constants

import android.net.Uri
import com.mihoyo.combo.config.ConfigCenter

/**
 * 海外页面地址，取自配置
 */
object MDKOverSeaDomain {
    const val PAY_LIMIT_URL_KEY = "pay_limit_url"

    @JvmStatic
    fun getPayLimitUrl(uid: String, token: String, lang: String): String {
        // The config value must be a String; a missing key or another type makes the cast throw.
        val base = ConfigCenter.prodConfig().config[PAY_LIMIT_URL_KEY] as String
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("uid", uid)
            .appendQueryParameter("token", token)
            .appendQueryParameter("lang", lang)
            .build().toString()
    }
}
