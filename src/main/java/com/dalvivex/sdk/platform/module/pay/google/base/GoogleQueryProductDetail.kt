/*
 * Pairs a product id and type with a PublishSubject that GoogleIABAgent.queryProductDetails fills;
 * subscribe before the query runs.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.subjects.PublishSubject

/**
 * 一次商品查询：结果按 productId 发到 [skuWithSkuDetails]
 */
class GoogleQueryProductDetail(val productId: String?, val productType: String?) {
    val skuWithSkuDetails: PublishSubject<Map<String, ProductDetailCompat>> = PublishSubject.create()
}
