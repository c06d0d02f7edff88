/*
 * Holds one process-wide instance. context is lateinit, so anything building a database or billing
 * client from it needs it assigned first, or the read throws.
 */
package com.dalvivex.sdk.platform.config

import android.content.Context
import com.dalvivex.sdk.platform.entity.AccountEntity

/**
 * SDK 运行时配置：context、当前账号与语言，由 SDK 初始化与登录时写入
 */
class SdkConfig private constructor() {
    lateinit var context: Context

    var currentAccountEntity = AccountEntity()

    var lang: String = "en"

    companion object {
        private val instance = SdkConfig()

        @JvmStatic
        fun getInstance(): SdkConfig = instance
    }
}
