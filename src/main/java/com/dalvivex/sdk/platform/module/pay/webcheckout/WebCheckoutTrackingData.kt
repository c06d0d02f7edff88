/*
 * Holds the order fields that CheckoutPageSheet logs when the checkout page opens.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

data class WebCheckoutTrackingData(
    val extOrderNum: String,
    val goodsId: String,
    val currency: String,
    val amount: Int,
    val isCloudExtShop: Boolean,
    val payLifecycleId: String,
)
