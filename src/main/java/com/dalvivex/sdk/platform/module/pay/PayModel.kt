/*
 * Builds create-order parameters from the current account and the product data, and sends them as
 * the createOrder request. The reply comes back as an RxJava Observable. Callers build the map
 * with getCreateOrderParams, then pass it to createOrder with an optional cluster.
 */
package com.dalvivex.sdk.platform.module.pay

import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.mihoyo.combo.common.ComboNetClient
import com.mihoyo.combo.net.rxadapter.RxJavaObservableAdapter
import rx.Observable

/**
 * 支付服务端接口
 */
open class PayModel {

    /** 创单参数，带上付款人的 uid 与 token；为 null 的项不发送 */
    fun getCreateOrderParams(
        country: String?,
        orderId: String?,
        payPlat: String?,
        payMethod: String?,
        currency: String,
        amount: Int,
        productId: String?,
        productName: String?,
        notifyUrl: String?,
        goodsPlat: String?,
        bizMeta: String?,
        expend: String?,
        cluster: String? = null,
        paymentLifecycleId: String? = null,
    ): Map<String, Any> {
        // Read when the parameters are built, so uid and token belong to the account current at
        // that moment, not at send time.
        val account = AccountUtils.getAccountInfo4Pay()
        val params = linkedMapOf(
            "uid" to account.uid,
            "token" to account.token,
            "country" to country,
            "ext_order_no" to orderId,
            "pay_plat" to payPlat,
            "pay_method" to payMethod,
            "currency" to currency,
            "amount" to amount,
            "goods_id" to productId,
            "goods_name" to productName,
            "notify_url" to notifyUrl,
            "goods_plat" to goodsPlat,
            "biz_meta" to bizMeta,
            "expend" to expend,
            "cluster" to cluster,
            "pay_lifecycle_id" to paymentLifecycleId,
        )
        // Null values are dropped, which is what makes the cast to Map<String, Any> hold.
        // linkedMapOf keeps the remaining keys in insertion order.
        @Suppress("UNCHECKED_CAST")
        return params.filterValues { it != null } as Map<String, Any>
    }

    /** 创单；Web Checkout 路径带上所选价格档位的 cluster */
    fun createOrder(params: Map<String, Any>, cluster: String?): Observable<CreateOrderEntity> {
        // A non-null cluster replaces any cluster already in params, since map plus keeps the
        // right-hand value.
        val requestData = if (cluster != null) params + ("cluster" to cluster) else params
        val call = ComboNetClient.default().requestWithUrlId("createOrder")
            .withRequestConfig { setRequestData(requestData) }
            .newCall(CreateOrderEntity::class.java)
        return RxJavaObservableAdapter.adapt(call)
    }
}
