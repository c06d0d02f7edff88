/*
 * The scene, the shop flag and a product id override are fixed at construction for every order
 * sent. A non-null productId overrides the order's own. Consumption waits for the server's reply,
 * so a failed request leaves the purchase unconsumed and the error reaches the subscriber.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.action.DataReportClient
import com.google.gson.JsonObject
import com.mihoyo.combo.common.ComboNetClient
import com.mihoyo.combo.net.rxadapter.RxJavaObservableAdapter
import rx.Observable

/**
 * 完成谷歌订单：通知支付服务端，再消耗购买，最后发出 SDK 订单号
 */
class GoogleOrderFinish(
    private val dataReportClient: DataReportClient,
    private val scene: Scene,
    private val isCloudExtShop: Boolean,
    private val productId: String?,
) {
    fun selectFinish(agent: GoogleIABAgent, order: GoogleOrder, isReplenish: Boolean): Observable<String> {
        val account = AccountUtils.getAccountInfo4Pay()
        val call = ComboNetClient.default().requestWithUrlId("finishGoogleOrder")
            .withRequestConfig {
                setRequestData(
                    mapOf(
                        "uid" to account.uid,
                        "token" to account.token,
                        "order_no" to order.orderNo,
                        "goods_id" to (productId ?: order.productId),
                        "google_order_no" to order.googleOrderNo,
                        "purchase_token" to order.purchaseToken,
                        "original_json" to order.originalJson,
                        "scene" to scene.name,
                        "if_out_buy" to isCloudExtShop,
                        "replenish" to isReplenish,
                    ),
                )
            }.newCall(JsonObject::class.java)
        // Logged when selectFinish is called, not on subscription, so a start line appears even
        // for an Observable that is never subscribed.
        dataReportClient.reportStarting("FinishOrder")
        // The reply body is ignored; only its arrival triggers consume. A null token is consumed
        // as the empty string, and a null orderNo is emitted as empty.
        return RxJavaObservableAdapter.adapt(call)
            .flatMap { agent.consume(order.purchaseToken ?: "") }
            .map { order.orderNo ?: "" }
            .doOnNext { dataReportClient.reportSuccess("FinishOrder", "Finishing order succeed", it) }
            .doOnError { dataReportClient.reportFailure("FinishOrder", it, "Finishing order failed | ") }
    }
}
