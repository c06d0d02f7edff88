/*
 * Turns the pay platform list reply into a checkout page context for web checkout. It picks the
 * first platform whose name is not Google Play and takes that platform's price tier. It then joins
 * the tier with the currency code from the product details. Every failure is tracked before it is
 * thrown. ListAppPayPlatErrorMapper passes GooglePlayOnlyException through as is and wraps the
 * other exceptions.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder.CheckoutPageContext
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import kotlin.jvm.functions.Function1

internal class CheckoutContextBuilder(
    private val client: GooglePayClient,
    private val details: ProductDetailCompat
) : Function1<ListAppPayPlatReply, CheckoutPageContext> {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke(reply: ListAppPayPlatReply): CheckoutPageContext {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                reply
            )) as CheckoutPageContext
        }
        }
        // Pick the first pay platform that is not Google Play
        val chosenPlat = if (reply.payPlats.isNotEmpty()) {
            // The compare ignores case, so a name matching the display name in any case is
            // skipped; if every entry matches, the result is null.
            reply.payPlats.firstOrNull { !it.name.equals(PayPlat.GooglePlay.displayName, ignoreCase = true) }
        } else {
            MDKOSTracker.trackListAppPayPlat(0x01, 0x02)
            throw OSException("ListAppPayPlatReply.pay_plats is empty")
        }

        // Null here means the list held only Google Play entries, reported as
        // GooglePlayOnlyException rather than a generic OSException.
        val chosenPriceTier = if (chosenPlat != null) {
            chosenPlat.priceTier
        } else {
            MDKOSTracker.trackListAppPayPlat(0x01, 0x0a)
            throw GooglePayClient.GooglePlayOnlyException()
        }

        // An empty list and a missing price tier track the same code pair and both throw
        // OSException, told apart only by message.
        val matchingPriceTier = if (chosenPriceTier != null) {
            chosenPriceTier
        } else {
            MDKOSTracker.trackListAppPayPlat(0x01, 0x02)
            throw OSException("ListAppPayPlatReply.chosen_plat.price_tier is null")
        }

        // Reached only when a non-Google Play platform with a price tier exists; the success code
        // is tracked before the context is built.
        MDKOSTracker.trackListAppPayPlat(0x01, 0x0b)
        val priceCurrencyCode = details.priceCurrencyCode
        return CheckoutPageContext(priceCurrencyCode, reply, chosenPlat, matchingPriceTier)
    }
}
