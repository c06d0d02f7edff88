package com.dalvivex.sdk.platform.entity

/**
 * 当前登录账号
 */
class AccountEntity(
    var uid: String = "",
    var token: String = "",
    var type: Int = 0,
)
