/*
 * Declares storage for Google orders: replace a whole order record, or delete records by product
 * id.
 */
package com.dalvivex.sdk.platform.common.db.dao

import com.dalvivex.sdk.platform.entity.GoogleOrder

/**
 * 未完成的谷歌订单存储
 */
interface GoogleOrderDao {
    fun replaceOrder(order: GoogleOrder)

    fun deleteOrderByProductId(productId: String?)
}
