/*
 * Wraps an order number in a GooglePlayBillingFinished outcome typed as that subtype, so a stream
 * of order numbers can map straight into billing-finished results.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector

import kotlin.jvm.functions.Function1

internal object BillingFinishedMapper : Function1<String, GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished> {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Unless the director field is set and reports a redirect for index 0, the order number passes
     * into the outcome unchanged.
     */
    override fun invoke(orderNo: String): GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                orderNo
            )) as GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished
        }
        }
        return GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished(orderNo)
    }
}
