/*
 * Drives GooglePayClient into each error branch and checks the single callback it ends with, as
 * recorded in events. Some cases reach the branch through a real pay flow against PayServer and
 * the billing client. Others call handlePayFlowError directly with an APIException of the wanted
 * code. Tests that run two cases clear events in between, so that awaitEvent's single() sees only
 * the second answer.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.content.Intent
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.landaRen.support.http.APIException
import com.mihoyo.combo.MHYCombo
import com.mihoyo.combo.dialog.OneButtonDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PayErrorTest : PayFlowTestBase() {

    @Test
    fun unpaidAnswerCancelsOnlyWithTheCancelCallbackSetting() {
        // No purchase is allowed here, so billing answers user canceled. With the setting on, this
        // becomes onCancel. With it off, the same answer becomes onFailure with the generic
        // "Payment failed" text and code -999.
        config["enable_google_cancel_callback"] = true
        pay("tot.gems.60")
        assertEquals("cancel:Launching billing failed | user canceled", awaitEvent())
        assertTrue(activity.isFinishing)

        events.clear()
        config["enable_google_cancel_callback"] = false
        pay("tot.gems.60")
        assertEquals("failure:Payment failed|Launching billing failed | user canceled|-999", awaitEvent())
    }

    @Test
    fun unknownProductFails() {
        // The product lookup for tot.unknown yields no details, so the flow fails before billing
        // starts.
        pay("tot.unknown")
        assertEquals("failure:Payment failed|Unable to get the product information|-999", awaitEvent())
    }

    @Test
    fun invalidTokenShowsTheDialogOrInvalidatesACloudExtShopLogin() {
        // An empty token leads into the invalid-token branch. The client shows a dialog and calls
        // back only once it is confirmed, so the activity stays open until then.
        SdkConfig.getInstance().currentAccountEntity = AccountEntity("10001", "", 0)
        pay("tot.gems.60")
        val dialog = awaitDialog() as OneButtonDialog
        assertFalse(activity.isFinishing)
        dialog.confirmButton.performClick()
        assertEquals("cancel:Login expired, please log in again", awaitEvent())
        assertTrue(activity.isFinishing)

        events.clear()
        // In the second case the account still has the empty token from the first case. With
        // cloudExtShop set there is no dialog; the client reports failure with code 115 and calls
        // invalidLoginState. The flag is reset to true first, because AccountModule is a global
        // object and the change must be visible.
        MHYCombo.AccountModule.isLoginValid = true
        newClient("tot.gems.60").apply { cloudExtShop = true }.startPayFlow(activity, PayModel())
        assertEquals("failure:Login expired, please log in again|Login expired, please log in again|115", awaitEvent())
        assertFalse(MHYCombo.AccountModule.isLoginValid)
    }

    @Test
    fun payLimitOpensItsPageUnlessTheAccountIsOfType3() {
        // This call involves no server order and no billing. PAY_LIMIT_JAPAN opens a VIEW intent
        // whose URL is the configured pay-limit base plus the account's uid and token and lang=en.
        // The client then cancels with the exception's message.
        newClient("tot.gems.60").handlePayFlowError(activity, APIException(APIException.PAY_LIMIT_JAPAN, "limit"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.baseUrl + "/payLimit?uid=10001&token=token-10001&lang=en", intent.dataString)
        assertEquals(listOf("cancel:limit"), events)

        events.clear()
        // For an account of type 3 the same error becomes onFailure, carrying the message twice
        // and then the code.
        SdkConfig.getInstance().currentAccountEntity.type = 3
        newClient("tot.gems.60").handlePayFlowError(activity, APIException(APIException.PAY_LIMIT_JAPAN, "limit"))
        assertEquals(listOf("failure:limit|limit|${APIException.PAY_LIMIT_JAPAN}"), events)
    }

    @Test
    fun riskDialogCancelsOnceByConfirmCloseOrBack() {
        // Each risk code is paired with a different way to end its dialog, and every way must
        // dismiss it and give exactly one cancel.
        val endings = mapOf<Int, (OneButtonDialog) -> Unit>(
            APIException.PAY_RISK to { it.confirmButton.performClick() },
            APIException.SPECIFIC_RISK to { it.closeButton.performClick() },
            APIException.AI_RISK to { it.onBackPressed() },
        )
        for ((code, end) in endings) {
            events.clear()
            newClient("tot.gems.60").handlePayFlowError(activity, APIException(code, "risk"))
            val dialog = ShadowDialog.getLatestDialog() as OneButtonDialog
            end(dialog)
            // await { true } idles the main Looper once, so that posted callbacks land before the
            // checks.
            await { true }
            assertFalse(dialog.isShowing)
            assertEquals(listOf("cancel:risk"), events)
        }
    }

    @Test
    fun ageGateCancelsOnceWhenItsFlowEnds() {
        // The age-gate code defers its answer. Nothing is reported and the activity stays open
        // until PaymentAgeValidator signals the end of its flow.
        newClient("tot.gems.60").handlePayFlowError(activity, APIException(APIException.AGE_GATE_NEED_VPC, "age"))
        assertTrue(events.isEmpty())
        assertFalse(activity.isFinishing)
        PaymentAgeValidator.onAgeGateFlowEnd()
        // A second end signal must not add another cancel.
        PaymentAgeValidator.onAgeGateFlowEnd()
        assertEquals(listOf("cancel:age"), events)
        assertTrue(activity.isFinishing)
    }
}
