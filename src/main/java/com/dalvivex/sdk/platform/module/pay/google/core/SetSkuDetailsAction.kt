/*
 * Stores the received product details into the PayFlowState passed at construction. That object is
 * held by reference, so the value lands in the shared state itself. Each call overwrites the
 * previous skuDetails.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.mihoyo.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat

import kotlin.jvm.functions.Function1

internal class SetSkuDetailsAction(
    private val state: GooglePayClient.PayFlowState
) : Function1<ProductDetailCompat, Unit> {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * A set director field reporting a redirect for index 0 takes the call, and the state is then
     * left untouched.
     */
    override fun invoke(compat: ProductDetailCompat) {
        val runtimeDirector = m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                compat
            )
            return
        }
        }
        state.skuDetails = compat
    }
}
