/*
 * Receives pay outcomes; AbstractPayClient calls it only after tracking each one.
 */
package com.dalvivex.sdk.platform.module.pay.action

/**
 * 调用方的支付结果回调
 */
interface PayCallback {
    fun onSuccess(orderNo: String)

    fun onCancel(msg: String?)

    fun onFailure(errMsg: String, msg: String, code: Int)
}
