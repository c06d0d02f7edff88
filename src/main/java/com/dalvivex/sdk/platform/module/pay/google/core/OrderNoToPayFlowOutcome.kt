/*
 * Does the same mapping as BillingFinishedMapper, but its declared result is the base
 * PayFlowOutcome type. That lets it feed a stream that must emit PayFlowOutcome.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector

import kotlin.jvm.functions.Function1

internal object OrderNoToPayFlowOutcome : Function1<String, GooglePayClient.PayFlowOutcome> {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Without a redirect for index 0, every order number becomes a billing-finished outcome.
     */
    override fun invoke(orderNo: String): GooglePayClient.PayFlowOutcome {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                orderNo
            )) as GooglePayClient.PayFlowOutcome
        }
        }
        return GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished(orderNo)
    }
}
