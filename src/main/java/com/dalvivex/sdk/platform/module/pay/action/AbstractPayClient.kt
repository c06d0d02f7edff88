/*
 * Base for pay clients. Callers fill the product fields and callback, then call startPayFlow.
 * Subclasses end the flow through onSuccess, onCancel or onFailure. Each of these tracks the step
 * with the subclass's pay type before passing the outcome to the callback. dataReportClient
 * gathers the log data for the whole flow.
 */
package com.dalvivex.sdk.platform.module.pay.action

import android.app.Activity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaRen.support.http.APIException

/**
 * 支付客户端基类：调用方设置商品与回调后调用 [startPayFlow]
 */
abstract class AbstractPayClient {
    var productId: String? = null
    var productType: String? = null
    var productName: String? = null
    var productDesc: String? = null
    var amount: Int = 0
    var currency: String? = null
    var orderId: String? = null
    var notifyUrl: String? = null
    var goodsPlat: String? = null
    var bizMeta: String? = null
    var expend: String? = null
    var priceTier: String? = null
    var cloudExtShop: Boolean = false
    var callback: PayCallback? = null

    val dataReportClient = DataReportClient()

    abstract fun startPayFlow(activity: Activity, payModel: PayModel)

    abstract fun getTrackPayType(): Int

    fun isCloudExtShop(): Boolean = cloudExtShop

    /**
     * A null product id or currency is stored as an empty string, so report data never holds null.
     */
    fun addBaseReportData() {
        dataReportClient.setData(
            arrayOf(
                "productId" to (productId ?: ""),
                "amount" to amount.toString(),
                "currency" to (currency ?: ""),
            ),
        )
    }

    /**
     * Uses the APIException describe text when it is non-empty. Any other throwable, a null, or an
     * empty describe gives the fixed pay_failed string.
     */
    fun getErrMsg(throwable: Throwable?): String =
        (throwable as? APIException)?.describe?.takeIf { it.isNotEmpty() } ?: OSTools.getString("pay_failed")

    open fun onSuccess(orderNo: String) {
        // Tracking runs before the callback, so the step is recorded even if the callback throws;
        // a null callback still gets tracked.
        MDKOSTracker.trackPay(getTrackPayType(), STEP_SUCCESS, mapOf("orderNum" to orderNo))
        callback?.onSuccess(orderNo)
    }

    open fun onCancel(msg: String?) {
        MDKOSTracker.trackPay(getTrackPayType(), STEP_CANCEL, mapOf("msg" to msg))
        callback?.onCancel(msg)
    }

    open fun onFailure(errMsg: String, msg: String, code: Int) {
        MDKOSTracker.trackPay(getTrackPayType(), STEP_FAILURE, mapOf("msg" to msg, "retcode" to code))
        callback?.onFailure(errMsg, msg, code)
    }

    companion object {
        const val STEP_SUCCESS = 8
        const val STEP_CANCEL = 9
        const val STEP_FAILURE = 10
    }
}
