/*
 * Shared setup and helpers for the pay-flow tests. Before each test the config map is cleared and
 * pointed at a fresh local PayServer for network calls, web checkout and the pay-limit page. The
 * SDK context and the account are set, and a plain Activity is built to host the flow. Clients
 * report through a PayCallback that appends one string per call to events. The await helpers poll
 * that list while draining the main Looper, and storedOrders counts the Google order table
 * straight from its SQLite file.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.app.Dialog
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.PayCallback
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.mihoyo.combo.common.ComboNetClient
import com.mihoyo.combo.config.ConfigCenter
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PayServer
import java.util.Collections

/** Starts the pay server stand-in and signs in, as the SDK would before a pay activity opens. */
@RunWith(RobolectricTestRunner::class)
abstract class PayFlowTestBase {
    lateinit var server: PayServer
    lateinit var activity: Activity
    /**
     * Each entry is "success:", "cancel:" or "failure:" followed by the callback's arguments
     * joined with "|". The list is synchronized so that appends from other threads and the test's
     * reads do not interleave.
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * This is a getter, so each use reads the current prodConfig map. Tests write feature switches
     * such as enable_web_checkout into it.
     */
    val config get() = ConfigCenter.prodConfig().config

    @Before
    fun startServer() {
        server = PayServer.start()
        // Clearing first means each test starts from only the keys set here.
        config.clear()
        config[ComboNetClient.BASE_URL_KEY] = server.baseUrl
        config[WebCheckoutUrlBuilder.CHECKOUT_URL_KEY] = server.baseUrl + "/checkout"
        config[MDKOverSeaDomain.PAY_LIMIT_URL_KEY] = server.baseUrl + "/payLimit"
        SdkConfig.getInstance().context = RuntimeEnvironment.getApplication()
        // uid 10001 and token token-10001 are what the pay-limit URL in PayErrorTest expects.
        // Tests replace this account to provoke token errors.
        SdkConfig.getInstance().currentAccountEntity = AccountEntity("10001", "token-10001", 0)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Every client gets its own callback object, but all of them write into the same events list.
     */
    fun newClient(productId: String) = GooglePayClient().also { client ->
        client.productId = productId
        client.callback = object : PayCallback {
            override fun onSuccess(orderNo: String) { events += "success:$orderNo" }
            override fun onCancel(msg: String?) { events += "cancel:$msg" }
            override fun onFailure(errMsg: String, msg: String, code: Int) { events += "failure:$errMsg|$msg|$code" }
        }
    }

    fun pay(productId: String) = newClient(productId).also { it.startPayFlow(activity, PayModel()) }

    /** Runs the main Looper until [done], as the app's main thread would. */
    fun await(done: () -> Boolean) {
        // This allows up to 1000 rounds of about 10 ms each, so roughly ten seconds plus Looper
        // work. After that the test fails and shows the events seen so far.
        repeat(1000) {
            // idle() runs every task already posted to the main Looper, such as billing results.
            // The sleep gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out; events=$events")
    }

    fun awaitEvent(): String {
        await { events.isNotEmpty() }
        // single() throws when more than one event has arrived by then, so a callback that fires
        // twice fails the test.
        return events.single()
    }

    fun awaitDialog(): Dialog {
        // This waits until the newest dialog is actually showing, not merely created.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    fun storedOrders(): Long {
        val path = activity.getDatabasePath(GoogleOrderDaoImpl.DB_NAME).path
        // The database is opened read-only from its file on disk, so the count does not go through
        // the SDK's DAO. use closes it afterwards.
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, GoogleOrderDaoImpl.TABLE) }
    }
}
