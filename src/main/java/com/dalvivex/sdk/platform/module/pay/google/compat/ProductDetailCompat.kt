/*
 * Reads id, title, description and one-time price from a Play ProductDetails; every getter reads
 * through to it each time.
 */
package com.dalvivex.sdk.platform.module.pay.google.compat

import com.android.billingclient.api.ProductDetails

/**
 * 谷歌商品详情的兼容封装（一次性购买商品）
 */
class ProductDetailCompat(val productDetails: ProductDetails) {
    val productId: String get() = productDetails.productId
    val title: String get() = productDetails.title
    val description: String get() = productDetails.description
    /**
     * A product with no one-time offer, such as a subscription, gives an empty currency and 0
     * micros, which GoogleOrderUtils.getRealAmount cannot price.
     */
    val priceCurrencyCode: String get() = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
    val priceAmountMicros: Long get() = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L

    override fun toString(): String =
        "ProductDetailCompat(productId=$productId, title=$title, price=$priceAmountMicros $priceCurrencyCode)"
}
