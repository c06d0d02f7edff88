/*
 * Looks up fixed English UI strings by key; an unknown key is returned unchanged as the text.
 */
package com.dalvivex.sdk.platform.common.utils

object OSTools {
    private val strings = mapOf(
        "loading" to "Loading...",
        "cant_query_product_Info" to "Unable to get the product information",
        "tips_button_confirm" to "Confirm",
        "pay_failed" to "Payment failed",
    )

    @JvmStatic
    fun getString(key: String): String = strings[key] ?: key
}
