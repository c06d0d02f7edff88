/*
 * Maps a created order to a ready-to-open checkout page. Each call builds a new web checkout
 * session bound to the client and registers it to get a session id. It then packs that id with URL
 * parameters built from the checkout context, the created order entity and the client's product
 * id, name and price tier. PayFlowOutcomeSubscriber later turns these into the launched page.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient.CreateOrderResult
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSessionRegistry
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder.CheckoutPageContext

import kotlin.jvm.functions.Function1

internal class ReadyToCheckoutMapper(
    private val client: GooglePayClient,
    private val hostActivity: Activity,
    private val payModel: PayModel,
    private val ctx: CheckoutPageContext,
    private val details: ProductDetailCompat
) : Function1<CreateOrderResult, PayFlowOutcome.ReadyToCheckoutPage> {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * A set director field that reports a redirect for index 0 supplies the result instead, cast
     * to ReadyToCheckoutPage.
     */
    override fun invoke(result: CreateOrderResult): PayFlowOutcome.ReadyToCheckoutPage {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                result
            )) as PayFlowOutcome.ReadyToCheckoutPage
        }
        }
        // Constructed through the client instance, so the session belongs to this client; its
        // cluster comes from the created order entity.
        val session = client.WebCheckoutPaySession(
            hostActivity,
            payModel,
            ctx,
            details,
            result.createOrderEntity.cluster
        )
        // Registration runs on every invocation, so mapping two results registers two separate
        // sessions.
        val sessionId = WebCheckoutSessionRegistry.register(session)
        return PayFlowOutcome.ReadyToCheckoutPage(
            WebCheckoutUrlBuilder.buildParams(
                ctx,
                result.createOrderEntity,
                client.productId,
                client.productName,
                client.priceTier
            ),
            sessionId
        )
    }
}
