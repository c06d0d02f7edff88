// Stand-in for the maker's lifecycle id helper: one id per payment flow.
package com.mihoyo.platform.utilities

import java.util.UUID

object LifecycleIdHelper {
    enum class AREA { OS }

    @JvmStatic
    var paymentLifecycleId: String = ""
        private set

    @JvmStatic
    fun initPaymentLifecycleId(area: AREA, deviceId: String) {
        paymentLifecycleId = "${area.name}-$deviceId-${UUID.randomUUID()}"
    }
}
