/*
 * Acts on the final result of a pay flow. A finished Google Play billing closes the host activity
 * and reports the order number to the client. A ready checkout page puts the client into web
 * checkout mode and opens the page with its session id. Errors go to the client's handler along
 * with the same activity.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.dalvivex.sdk.platform.module.pay.webcheckout.ui.WebCheckoutFrontendLauncher

internal class PayFlowOutcomeSubscriber(
    private val activity: Activity,
    private val client: GooglePayClient
) : NoContextSubscriber<PayFlowOutcome>() {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * When the static director field is set and reports a redirect for index 0, the call goes to
     * invocationDispatch and neither branch runs.
     */
    override fun call(outcome: PayFlowOutcome) {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                outcome
            )
            return
        }
        }

        when (outcome) {
            is PayFlowOutcome.GooglePlayBillingFinished ->
                activity.finish().also { client.onSuccess(outcome.orderNo) }

            is PayFlowOutcome.ReadyToCheckoutPage -> {
                client.isWebCheckoutFlow = true
                val url = WebCheckoutUrlBuilder.buildUrl(outcome.checkoutPageParams)
                WebCheckoutFrontendLauncher.launch(activity, url, outcome.sessionId)
            }
        }
    }

    override fun handleOnError(throwable: Throwable) {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(
                1,
                this,
                throwable
            )
            return
        }
        }
        client.handlePayFlowError(activity, throwable)
    }
}
