package com.dalvivex.sdk.platform.module.pay.webcheckout

/** JWT 重新加载得到的新订单号与 jwt */
data class JwtReloadResult(val orderNo: String?, val jwt: String?)
