// Stand-in for the maker's framework internals: the attribution module logs the orders it gets.
package com.mihoyo.combo.framework

import com.combosdk.framework.utils.ComboLog

object ComboInternal {
    interface IAttributionInternal {
        fun reportOrder(order: Map<String, String?>)
    }

    private val attribution = object : IAttributionInternal {
        override fun reportOrder(order: Map<String, String?>) {
            ComboLog.d("Attribution order: $order")
        }
    }

    @JvmStatic
    fun attributionInternal(): IAttributionInternal? = attribution
}
