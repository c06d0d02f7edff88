/*
 * Runs the pay flow three ways against a local PayServer under Robolectric and prints each result,
 * then the orders the server stored. The three runs are Google Play with web checkout off, the
 * same with it on, and Google Play with the cancel-callback key off. Each call to pay hosts one
 * attempt on a fresh activity. It then drives the main looper until a callback fires or a new
 * dialog shows.
 */
package com.dalvivex.sdk.platform.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.PayCallback
import com.dalvivex.sdk.platform.module.pay.google.core.GooglePayClient
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.mihoyo.combo.common.ComboNetClient
import com.mihoyo.combo.config.ConfigCenter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PayServer

/**
 * The example: does what a game's pay module does with the client, on a pay activity that
 * Robolectric hosts, against the pay server and Play Billing stand-ins, and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class PayExample {
    /**
     * Started when the test instance is built, so the URL keys set in run can point at its
     * baseUrl.
     */
    private val server = PayServer.start()
    private val config = ConfigCenter.prodConfig().config

    @Test
    fun run() {
        // These config writes must come before the first pay, because request and page URLs are
        // read from the config map when they are built.
        config[ComboNetClient.BASE_URL_KEY] = server.baseUrl
        config[WebCheckoutUrlBuilder.CHECKOUT_URL_KEY] = server.baseUrl + "/checkout"
        config[MDKOverSeaDomain.PAY_LIMIT_URL_KEY] = server.baseUrl + "/payLimit"
        config["enable_google_cancel_callback"] = true
        // Assigned before any pay so that code building from SdkConfig.context, such as the
        // billing client and the order database, finds it set.
        SdkConfig.getInstance().context = RuntimeEnvironment.getApplication()
        SdkConfig.getInstance().currentAccountEntity = AccountEntity("10001", "token-10001", 0)

        config["enable_web_checkout"] = false
        println("== Google Play (web checkout off)")
        pay("tot.gems.60")
        pay("tot.gems.300")

        config["enable_web_checkout"] = true
        println("== Web checkout on")
        pay("tot.gems.60")
        pay("tot.gems.300")

        config["enable_google_cancel_callback"] = false
        println("== Google Play, cancel callback off")
        config["enable_web_checkout"] = false
        pay("tot.monthly.pass")
        println("== Orders the pay server kept")
        server.orders().forEach(::println)
        server.stop()
    }

    private fun pay(productId: String) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set by whichever callback runs, or by the dialog check below; null means no outcome has
        // arrived yet.
        var answer: String? = null
        val client = GooglePayClient()
        client.productId = productId
        client.callback = object : PayCallback {
            override fun onSuccess(orderNo: String) { answer = "onSuccess($orderNo) ${server.order(orderNo)}" }
            override fun onCancel(msg: String?) { answer = "onCancel($msg)" }
            override fun onFailure(errMsg: String, msg: String, code: Int) { answer = "onFailure($errMsg, $msg, $code)" }
        }
        // Remembered so that a dialog left over from an earlier pay is not mistaken for this
        // attempt's checkout page.
        val dialogBefore = ShadowDialog.getLatestDialog()
        client.startPayFlow(activity, PayModel())
        // The app's main thread: run it until a callback came or a page opened over the activity.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            // A new, showing dialog means the checkout page opened. CheckoutPageSheet sets the
            // WebView as the dialog's content, so the first child of the content frame is the
            // WebView, and the URL it loaded becomes the answer.
            if (dialog != null && dialog !== dialogBefore && dialog.isShowing) {
                val webView = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
                answer = "checkout page ${shadowOf(webView).lastLoadedUrl}"
            }
            if (answer != null) break
            // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds, gives background
            // work time to post back to the main thread.
            Thread.sleep(10)
        }
        println("$productId -> ${answer ?: "no answer"}")
    }
}
