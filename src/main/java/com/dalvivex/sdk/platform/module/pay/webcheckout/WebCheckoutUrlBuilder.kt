/*
 * Turns the chosen pay platform and price tier, plus a created order, into checkout page
 * parameters and then into a URL under the configured base. buildCheckOutPageParams comes first,
 * and buildUrl reads the base from config on each call.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import android.net.Uri
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.mihoyo.combo.config.ConfigCenter

/**
 * Web Checkout 页面参数与地址；页面地址取自配置 web_checkout_url
 */
object WebCheckoutUrlBuilder {
    const val CHECKOUT_URL_KEY = "web_checkout_url"

    /** listAppPayPlat 选中的非谷歌平台与价格档位 */
    data class CheckoutPageContext(
        val priceCurrencyCode: String?,
        val reply: ListAppPayPlatReply,
        val chosenPlat: ListAppPayPlatReply.PayPlatInfo,
        val chosenPriceTier: ListAppPayPlatReply.PriceTier,
    )

    data class CheckOutPageParams(
        val orderNo: String,
        val jwt: String,
        val payPlat: String,
        val currency: String,
        val price: String,
        val country: String?,
        val storeCurrency: String?,
    )

    /**
     * Price and currency come from the chosen tier, not the store, and the store's currency is
     * kept as storeCurrency. A null order number or jwt becomes empty.
     */
    @JvmStatic
    fun buildCheckOutPageParams(ctx: CheckoutPageContext, entity: CreateOrderEntity) = CheckOutPageParams(
        orderNo = entity.orderNo ?: "",
        jwt = entity.jwt ?: "",
        payPlat = ctx.chosenPlat.name,
        currency = ctx.chosenPriceTier.currency,
        price = ctx.chosenPriceTier.price,
        country = ctx.chosenPriceTier.country,
        storeCurrency = ctx.priceCurrencyCode,
    )

    @JvmStatic
    fun buildUrl(params: CheckOutPageParams): String {
        /**
         * The config value must be a String, or the cast throws.
         */
        val base = ConfigCenter.prodConfig().config[CHECKOUT_URL_KEY] as String
        /**
         * Uri.Builder encodes each value. A null country or store currency is sent as an empty
         * parameter rather than left out.
         */
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("order_no", params.orderNo)
            .appendQueryParameter("jwt", params.jwt)
            .appendQueryParameter("pay_plat", params.payPlat)
            .appendQueryParameter("currency", params.currency)
            .appendQueryParameter("price", params.price)
            .appendQueryParameter("country", params.country ?: "")
            .appendQueryParameter("store_currency", params.storeCurrency ?: "")
            .build().toString()
    }
}
