/*
 * Wraps one lazily built Play Billing client for product queries, purchase launches and
 * consumption. Every operation passes through whenReady, which connects first when needed.
 * Purchase results reach LaunchBillingFlow as the client's listener, which passes each one to the
 * subject from the latest createSubject. A caller therefore subscribes to createSubject before
 * calling launchGoogleIAB. Failures become OSException, with code 1 only for a user cancel.
 */
package com.dalvivex.sdk.platform.module.pay.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Google Play Billing 的单例封装：商品查询、拉起支付、消耗
 */
enum class GoogleIABAgent {
    INSTANCE;

    /** 购买结果：每次拉起支付前 createSubject，结果只发给最近一次创建的 subject */
    class LaunchBillingFlow : PurchasesUpdatedListener {
        @Volatile
        private var subject: PublishSubject<List<Purchase>>? = null

        /**
         * Replaces any earlier subject, which will then never receive a result.
         */
        fun createSubject(): Observable<List<Purchase>> = PublishSubject.create<List<Purchase>>().also { subject = it }

        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            // Taking and clearing the subject delivers one result per createSubject call; an
            // update that arrives with no subject waiting is dropped.
            val current = subject ?: return
            subject = null
            when (billingResult.responseCode) {
                BillingResponseCode.OK -> current.onNext(purchases.orEmpty())
                // Code 1 lets callers tell a cancel apart from other failures, which carry code 0
                // from billingError.
                BillingResponseCode.USER_CANCELED ->
                    current.onError(OSException(1, "Launching billing failed | user canceled"))
                else -> current.onError(billingError("Launching billing failed", billingResult))
            }
        }
    }

    val launchBillingFlow = LaunchBillingFlow()

    /**
     * Lazy, so SdkConfig.context is read on first use; every purchase update goes to
     * launchBillingFlow.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(SdkConfig.getInstance().context)
            .setListener(launchBillingFlow)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Runs onReady at once when the client is ready. Otherwise it starts a connection and chooses
     * onReady or onFailure by the setup response code.
     */
    private fun whenReady(onFailure: (BillingResult) -> Unit, onReady: () -> Unit) {
        if (billingClient.isReady) {
            onReady()
            return
        }
        billingClient.startConnection { result ->
            if (result.responseCode == BillingResponseCode.OK) onReady() else onFailure(result)
        }
    }

    /**
     * Results are emitted on query.skuWithSkuDetails, a PublishSubject, so callers subscribe to it
     * before calling or they miss the result.
     */
    fun queryProductDetails(query: GoogleQueryProductDetail) {
        val fail = { result: BillingResult ->
            query.skuWithSkuDetails.onError(billingError("Querying product details failed", result))
        }
        whenReady(fail) {
            // Product type "2" queries a subscription; any other value, null included, queries a
            // one-time product.
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(query.productId ?: "")
                .setProductType(if (query.productType == "2") BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                .build()
            val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            billingClient.queryProductDetailsAsync(params) { result, list ->
                if (result.responseCode == BillingResponseCode.OK) {
                    // The map is keyed by product id, so a successful query with an empty list
                    // emits an empty map.
                    query.skuWithSkuDetails.onNext(list.associate { it.productId to ProductDetailCompat(it) })
                } else {
                    fail(result)
                }
            }
        }
    }

    fun launchGoogleIAB(activity: Activity, productDetailCompat: ProductDetailCompat) {
        // A failed connection, or a launch that does not return OK below, is fed to
        // onPurchasesUpdated, so it reaches the same subject a purchase result would.
        whenReady({ launchBillingFlow.onPurchasesUpdated(it, null) }) {
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetailCompat.productDetails)
                .build()
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
            val result = billingClient.launchBillingFlow(activity, params)
            // An OK launch only opens the purchase sheet; the purchase itself arrives later
            // through onPurchasesUpdated.
            if (result.responseCode != BillingResponseCode.OK) {
                launchBillingFlow.onPurchasesUpdated(result, null)
            }
        }
    }

    /** 消耗购买，成功时发出 purchaseToken */
    fun consume(purchaseToken: String): Observable<String> = Observable.create { subscriber ->
        whenReady({ subscriber.onError(billingError("Consuming failed", it)) }) {
            // Runs inside Observable.create, so consumption starts only on subscription, and each
            // new subscription consumes again.
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            billingClient.consumeAsync(params) { result, token ->
                if (result.responseCode == BillingResponseCode.OK) {
                    subscriber.onNext(token)
                    subscriber.onCompleted()
                } else {
                    subscriber.onError(billingError("Consuming failed", result))
                }
            }
        }
    }

    companion object {
        /**
         * The message holds the step, the response code and the debug message; the OSException
         * code stays 0.
         */
        private fun billingError(step: String, result: BillingResult) =
            OSException("$step | ${result.responseCode} ${result.debugMessage}")
    }
}
