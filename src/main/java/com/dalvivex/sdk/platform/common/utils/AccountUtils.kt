/*
 * Returns the account held in SdkConfig for pay requests. It is read fresh on each call, so
 * replacing currentAccountEntity changes what the next request sends.
 */
package com.dalvivex.sdk.platform.common.utils

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity

object AccountUtils {
    /** 支付使用的账号信息（uid、token） */
    @JvmStatic
    fun getAccountInfo4Pay(): AccountEntity = SdkConfig.getInstance().currentAccountEntity
}
