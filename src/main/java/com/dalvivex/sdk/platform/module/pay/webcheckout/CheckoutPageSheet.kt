/*
 * Shows the checkout page in a WebView dialog over the given activity, and the page reaches the
 * bridge as window.WebCheckoutBridge. Each bridge call is posted to the main thread and looks up
 * the session by sessionId again at that point. Once the session is removed from the registry,
 * later page calls do nothing.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.combosdk.framework.utils.ComboLog
import org.json.JSONObject
import rx.android.schedulers.AndroidSchedulers

/**
 * 支付页上的 Web Checkout 弹窗：WebView 打开收银台页面，页面通过 JS bridge 把结果交给登记的 session；
 * 返回键视为取消
 */
object CheckoutPageSheet {
    const val BRIDGE_NAME = "WebCheckoutBridge"

    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    fun show(activity: Activity, params: WebCheckoutUrlBuilder.CheckOutPageParams, sessionId: String) {
        val dialog = Dialog(activity)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        // Added before loadUrl so that the first page loaded can already see the bridge.
        webView.addJavascriptInterface(Bridge(dialog, webView, sessionId), BRIDGE_NAME)
        dialog.setContentView(webView)
        // Fires only on a cancel, such as back or an outside touch, not on dismiss. The bridge
        // paths that call dismiss therefore do not also report a cancel.
        dialog.setOnCancelListener {
            WebCheckoutSessionRegistry.get(sessionId)?.onWebCheckoutPayCancel("Checkout page closed")
        }
        WebCheckoutSessionRegistry.get(sessionId)?.let { ComboLog.d("Checkout page opened: ${it.getTrackingData()}") }
        // The URL is the configured base plus the order parameters, and the page starts loading
        // before the dialog shows.
        webView.loadUrl(WebCheckoutUrlBuilder.buildUrl(params))
        dialog.show()
    }

    /** 页面调用的 JS 接口；调用来自 WebView 线程，转到主线程处理 */
    class Bridge(private val dialog: Dialog, private val webView: WebView, private val sessionId: String) {
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun withSession(action: (WebCheckoutSession) -> Unit) {
            // If the session is no longer registered when the post runs, the action is skipped.
            mainHandler.post { WebCheckoutSessionRegistry.get(sessionId)?.let(action) }
        }

        @JavascriptInterface
        fun onPaySuccess(orderId: String) = withSession {
            dialog.dismiss()
            it.onWebCheckoutPaySuccess(orderId)
        }

        @JavascriptInterface
        fun onPayCancel(cancelDesc: String?) = withSession {
            dialog.dismiss()
            it.onWebCheckoutPayCancel(cancelDesc)
        }

        @JavascriptInterface
        fun payWithGooglePlay() = withSession {
            dialog.dismiss()
            it.fallbackToGooglePlayBilling()
        }

        /** 重新创单，新订单号与 jwt 通过 window.onJwtReloaded 交回页面 */
        @JavascriptInterface
        fun reloadJwt() = withSession { session ->
            session.recreateOrderForJwtReload()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val answer = JSONObject().put("orderNo", result.orderNo).put("jwt", result.jwt)
                    // The reload result is passed as a JSON object literal. An error goes to
                    // onJwtReloadFailed with its message quoted as a JS string, or as null when
                    // there is none.
                    webView.evaluateJavascript("window.onJwtReloaded($answer)", null)
                }, { error ->
                    webView.evaluateJavascript("window.onJwtReloadFailed(${JSONObject.quote(error.message)})", null)
                })
        }
    }
}
