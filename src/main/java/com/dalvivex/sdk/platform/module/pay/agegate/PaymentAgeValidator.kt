/*
 * Holds one pending callback, and a new one replaces the old. onAgeGateFlowEnd takes and clears it
 * under the lock, then runs it outside the lock, so each stored callback runs at most once.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

/**
 * 支付年龄验证：保存回调，年龄验证流程结束时执行一次
 */
object PaymentAgeValidator {
    private var ageGateFlowCallback: (() -> Unit)? = null

    @JvmStatic
    @Synchronized
    fun setAgeGateFlowCallback(callback: () -> Unit) {
        ageGateFlowCallback = callback
    }

    /** 年龄验证流程结束 */
    @JvmStatic
    fun onAgeGateFlowEnd() {
        val callback = synchronized(this) { ageGateFlowCallback.also { ageGateFlowCallback = null } }
        callback?.invoke()
    }
}
