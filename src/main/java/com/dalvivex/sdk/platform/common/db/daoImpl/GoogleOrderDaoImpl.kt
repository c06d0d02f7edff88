/*
 * Keeps Google orders in an SQLite table keyed by the SDK order number, in a database opened from
 * SdkConfig's context. Each call opens the writable database and closes it when the call is done,
 * so no connection is held between calls.
 */
package com.dalvivex.sdk.platform.common.db.daoImpl

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GoogleOrder

/**
 * 未完成谷歌订单的 SQLite 实现，库在 SDK context 下
 */
class GoogleOrderDaoImpl : GoogleOrderDao {

    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (order_no TEXT PRIMARY KEY, product_id TEXT, product_type TEXT, " +
                        "google_order_no TEXT, purchase_token TEXT, original_json TEXT)",
            )
        }

        /**
         * Any schema version change drops the table with all stored orders, then recreates it
         * empty.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    /**
     * Built at construction, so SdkConfig.context must be assigned before this class is created or
     * the lateinit read throws.
     */
    private val helper = Helper(SdkConfig.getInstance().context)

    override fun replaceOrder(order: GoogleOrder) {
        val values = ContentValues().apply {
            put("order_no", order.orderNo)
            put("product_id", order.productId)
            put("product_type", order.productType)
            put("google_order_no", order.googleOrderNo)
            put("purchase_token", order.purchaseToken)
            put("original_json", order.originalJson)
        }
        // On an order_no conflict, the existing row is replaced by the new values. A constraint
        // failure throws SQLException instead of returning -1.
        helper.writableDatabase.use { it.replaceOrThrow(TABLE, null, values) }
    }

    override fun deleteOrderByProductId(productId: String?) {
        // A null product id binds the empty string, so it removes only rows stored with an empty
        // product_id, not rows where it is NULL.
        helper.writableDatabase.use { it.delete(TABLE, "product_id = ?", arrayOf(productId ?: "")) }
    }

    companion object {
        const val DB_NAME = "google_orders.db"
        const val TABLE = "google_order"
    }
}
