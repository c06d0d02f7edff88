/*
 * Runs the order part of web checkout. It copies the chosen price tier's currency and price onto
 * the client, builds the web checkout order parameters, creates the order and maps the result
 * through ReadyToCheckoutMapper. The outcome is one Observable of ReadyToCheckoutPage.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder.CheckoutPageContext

import kotlin.jvm.functions.Function1

import rx.Observable

internal class WebCheckoutOrderStep(
    private val client: GooglePayClient,
    private val payModel: PayModel,
    private val hostActivity: Activity,
    private val details: ProductDetailCompat
) : Function1<CheckoutPageContext, Observable<out PayFlowOutcome.ReadyToCheckoutPage>> {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke(context: CheckoutPageContext) : Observable<out PayFlowOutcome.ReadyToCheckoutPage>{
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                context
            )) as Observable<out PayFlowOutcome.ReadyToCheckoutPage>
        }
        }
        client.currency = context.chosenPriceTier.currency
        // A price that is not a whole-number string falls back to 0: "499" gives 499, while "4.99"
        // or "abc" gives 0.
        client.amount = context.chosenPriceTier.price.toIntOrNull() ?: 0
        val orderParams = client.getOrderParamsForWebCheckout(payModel, context)
        // One mapper is built per invoke from this context, so every emitted order result shares
        // the same activity, pay model and details.
        return client.createOrder(payModel, orderParams, 18)
            .map(ReadyToCheckoutMapper(client, hostActivity, payModel, context, details)::invoke)
    }
}
