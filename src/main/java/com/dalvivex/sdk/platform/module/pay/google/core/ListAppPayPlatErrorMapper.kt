/*
 * Turns errors from the pay platform list step into a failed Observable. GooglePlayOnlyException
 * is emitted again with its own type. Every other throwable is wrapped in
 * ListAppPayPlatFailedException with the original as its cause argument.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder.CheckoutPageContext

import kotlin.jvm.functions.Function1

import rx.Observable

internal object ListAppPayPlatErrorMapper : Function1<Throwable, Observable<out CheckoutPageContext>> {
    @JvmField
    var m__m: RuntimeDirector? = null

    override fun invoke(throwable: Throwable): Observable<out CheckoutPageContext> {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            return (runtimeDirector.invocationDispatch(
                0,
                this,
                throwable
            )) as Observable<out CheckoutPageContext>
        }
        }
        // Example: GooglePlayOnlyException from CheckoutContextBuilder comes out unchanged, while
        // its OSException for an empty list comes out wrapped.
        return if (throwable is GooglePayClient.GooglePlayOnlyException) {
            Observable.error(throwable)
        } else {
            Observable.error(GooglePayClient.ListAppPayPlatFailedException(throwable))
        }
    }
}
