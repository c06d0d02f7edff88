/*
 * Turns an order number string into a GooglePlayBillingFinished outcome, declared with the subtype
 * as its result, for mapping streams of order numbers.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector

import kotlin.jvm.functions.Function1

internal object BillingFinishedMapper2 : Function1<String, GooglePayClient.PayFlowOutcome.GooglePlayBillingFinished> {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Without an active redirect for index 0 on the director field, the string is placed unchanged
     * into a new outcome.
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
