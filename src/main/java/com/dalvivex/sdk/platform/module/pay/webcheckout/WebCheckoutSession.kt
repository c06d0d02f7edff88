/*
 * Declares what a checkout page session answers. That covers success and cancel results, a
 * fallback to Play billing that returns a Subscription, a fresh order for a JWT reload, and
 * release.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import rx.Observable
import rx.Subscription

/**
 * 一次 Web Checkout 支付：收页面上报的结果
 */
interface WebCheckoutSession {
    fun attachSessionId(sessionId: String)

    fun getTrackingData(): WebCheckoutTrackingData

    fun onWebCheckoutPaySuccess(orderId: String)

    fun onWebCheckoutPayCancel(cancelDesc: String?)

    fun fallbackToGooglePlayBilling(): Subscription

    fun recreateOrderForJwtReload(): Observable<JwtReloadResult>

    fun release()
}
