package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/**
 * 创单返回
 */
data class CreateOrderEntity(
    @SerializedName("order_no") var orderNo: String? = null,
    @SerializedName("currency") var currency: String? = null,
    @SerializedName("goods_id") var productId: String? = null,
    @SerializedName("product_type") var productType: String? = null,
    @SerializedName("jwt") var jwt: String? = null,
)
