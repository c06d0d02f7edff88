/*
 * Runs the web checkout path with enable_web_checkout on. Paying opens a dialog whose content is a
 * WebView. The tests act as the page by calling the JavaScript bridge the sheet registered, and
 * they read the page's URL and evaluated script through Robolectric's WebView shadow. The server's
 * order is compared with what the page received. Each bridge call or back press must end the flow
 * with exactly one callback.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.pay.webcheckout.CheckoutPageSheet
import com.mihoyo.combo.dialog.OneButtonDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebCheckoutTest : PayFlowTestBase() {

    @Before
    fun enableWebCheckout() {
        config["enable_web_checkout"] = true
    }

    private fun openCheckoutPage(): WebView {
        pay("tot.gems.60")
        // The WebView is taken as the first child of the dialog's content frame, so the cast fails
        // if the sheet's layout changes.
        return awaitDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun WebView.bridge() = shadowOf(this).getJavascriptInterface(CheckoutPageSheet.BRIDGE_NAME) as CheckoutPageSheet.Bridge

    /**
     * Parameters come from the last URL loaded into the WebView, so the page's order_no and jwt
     * can be checked against the server.
     */
    private fun WebView.pageParam(name: String) = Uri.parse(shadowOf(this).lastLoadedUrl).getQueryParameter(name)

    /**
     * Loading counts as closed when the newest toast has been cancelled; only that one toast is
     * inspected.
     */
    private fun assertLoadingClosed() = assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)

    @Test
    fun pageShowsTheServerOrderAndItsSuccessEndsThePayment() {
        val page = openCheckoutPage()
        // For tot.gems.60 the web order is webshop in cluster web-us with amount 89. The page must
        // carry that order's own jwt.
        val order = server.order(page.pageParam("order_no"))!!
        assertEquals("webshop", order.payPlat)
        assertEquals("web-us", order.cluster)
        assertEquals(89, order.amount)
        assertEquals(order.jwt, page.pageParam("jwt"))
        assertLoadingClosed()

        page.bridge().onPaySuccess(order.orderNo)
        assertEquals("success:${order.orderNo}", awaitEvent())
        assertTrue(activity.isFinishing)
        // A cancel from the page after the payment ended must be ignored. await { true } lets any
        // posted work run before the test checks that the success event is still the only one.
        page.bridge().onPayCancel("after release")
        await { true }
        assertEquals(1, events.size)
    }

    @Test
    fun jwtReloadHandsANewOrderToThePage() {
        val page = openCheckoutPage()
        // The answer comes back as window.onJwtReloaded(<json>) evaluated in the page. The test
        // strips that wrapper, then expects a different order number from the one in the URL and
        // that order's jwt.
        page.bridge().reloadJwt()
        await { shadowOf(page).lastEvaluatedJavascript != null }
        val answer = JSONObject(shadowOf(page).lastEvaluatedJavascript.removePrefix("window.onJwtReloaded(").removeSuffix(")"))
        assertNotEquals(page.pageParam("order_no"), answer.getString("orderNo"))
        assertEquals(server.order(answer.getString("orderNo"))!!.jwt, answer.getString("jwt"))
    }

    @Test
    fun backCancelsAndTheGooglePlayChoicePaysThroughBilling() {
        openCheckoutPage()
        // Back on the checkout dialog cancels with "Checkout page closed".
        awaitDialog().onBackPressed()
        assertEquals("cancel:Checkout page closed", awaitEvent())

        events.clear()
        BillingClient.allowNextPurchase()
        // Choosing Google Play from the page leaves web checkout and pays through billing, which
        // creates a paid googleplay order.
        openCheckoutPage().bridge().payWithGooglePlay()
        val order = server.order(awaitEvent().removePrefix("success:"))!!
        assertEquals("googleplay", order.payPlat)
        assertTrue(order.paid)
    }

    @Test
    fun googlePlayOnlyReplyAndFailingListFallBackToGooglePlay() {
        BillingClient.allowNextPurchase()
        // Although web checkout is on, tot.gems.300 ends on the Google Play path with a paid
        // googleplay order and the loading closed.
        pay("tot.gems.300")
        val order = server.order(awaitEvent().removePrefix("success:"))!!
        assertEquals("googleplay", order.payPlat)
        assertTrue(order.paid)
        assertLoadingClosed()

        // listAppPayPlat refuses an empty token; the Google Play order is then refused with 115 too,
        // which only the Google Play path turns into the token dialog.
        events.clear()
        SdkConfig.getInstance().currentAccountEntity = AccountEntity("10001", "", 0)
        pay("tot.gems.60")
        assertTrue(awaitDialog() is OneButtonDialog)
        // The token dialog waits for the user, so no callback has fired yet.
        assertTrue(events.isEmpty())
        assertLoadingClosed()
    }
}
