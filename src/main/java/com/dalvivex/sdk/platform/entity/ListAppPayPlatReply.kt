/*
 * Gson model of the listAppPayPlat reply, listing each pay platform with an optional price tier.
 * The field initialisers give empty defaults when a field is absent from the JSON.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName

/**
 * listAppPayPlat 返回：商品可用的支付平台及其价格档位
 */
class ListAppPayPlatReply {
    @SerializedName("pay_plats")
    var payPlats: List<PayPlatInfo> = emptyList()

    class PayPlatInfo {
        var name: String = ""

        @SerializedName("price_tier")
        var priceTier: PriceTier? = null
    }

    class PriceTier {
        var currency: String = ""
        var price: String = ""
        var cluster: String? = null
        var country: String? = null
    }
}
