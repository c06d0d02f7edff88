/*
 * Converts Google Play data into the SDK's forms. Prices go from micros to currency minor units,
 * and created orders and purchases become GoogleOrder records, which acquireGoogleApart merges.
 */
package com.dalvivex.sdk.platform.common.utils

import com.android.billingclient.api.Purchase
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import java.util.Currency

object GoogleOrderUtils {
    /** 商品价格换算为币种最小单位（由 micros 转换，如 USD 4.99 -> 499，JPY 160 -> 160） */
    @JvmStatic
    fun getRealAmount(details: ProductDetailCompat): Long {
        // coerceAtLeast(0) covers currencies whose defaultFractionDigits is -1. The code must be a
        // known ISO 4217 code, or Currency.getInstance throws IllegalArgumentException.
        val fractionDigits = Currency.getInstance(details.priceCurrencyCode).defaultFractionDigits.coerceAtLeast(0)
        var divisor = 1_000_000L
        // The divisor ends as 10^(6 - digits). For USD, with 2 digits, it is 10_000, so 4_990_000
        // micros / 10_000 = 499. For JPY, with 0 digits, it stays 1_000_000.
        repeat(fractionDigits) { divisor /= 10 }
        return details.priceAmountMicros / divisor
    }

    @JvmStatic
    fun input(entity: CreateOrderEntity): GoogleOrder =
        GoogleOrder(orderNo = entity.orderNo, productId = entity.productId, productType = entity.productType)

    @JvmStatic
    fun input(purchase: Purchase): GoogleOrder = GoogleOrder(
        productId = purchase.skus.firstOrNull(),
        googleOrderNo = purchase.orderId,
        purchaseToken = purchase.purchaseToken,
        originalJson = purchase.originalJson,
    )

    /** 把谷歌购买部分（谷歌订单号、token、原始 json）并入 SDK 订单 */
    @JvmStatic
    fun acquireGoogleApart(order: GoogleOrder, purchaseOrder: GoogleOrder) {
        order.googleOrderNo = purchaseOrder.googleOrderNo
        order.purchaseToken = purchaseOrder.purchaseToken
        order.originalJson = purchaseOrder.originalJson
    }
}
