/*
 * Follows one allowed purchase of tot.gems.300 through the Google Play path. The server order
 * named in the success event must be paid, hold a token, googleplay and 499. After it the activity
 * finishes and no local order remains stored.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GooglePlayPurchaseTest : PayFlowTestBase() {

    @Test
    fun paidPurchaseFinishesTheServerOrderAndEmptiesTheStore() {
        BillingClient.allowNextPurchase()
        pay("tot.gems.300")
        val orderNo = awaitEvent().removePrefix("success:")
        val order = server.order(orderNo)!!
        assertTrue(order.paid)
        assertTrue(order.purchaseToken!!.isNotEmpty())
        assertEquals("googleplay", order.payPlat)
        assertEquals(499, order.amount)
        assertTrue(activity.isFinishing)
        assertEquals(0L, storedOrders())
    }
}
