package com.dalvivex.sdk.platform.entity

/**
 * 本地保存的谷歌订单：SDK 订单号与谷歌购买信息
 */
data class GoogleOrder(
    var orderNo: String? = null,
    var productId: String? = null,
    var productType: String? = null,
    var googleOrderNo: String? = null,
    var purchaseToken: String? = null,
    var originalJson: String? = null,
)
