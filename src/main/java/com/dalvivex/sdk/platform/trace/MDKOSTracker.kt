/*
 * Both tracking points keep no state and send nothing anywhere. Each writes one debug line, and
 * trackPay prints its params map through Map.toString.
 */
package com.dalvivex.sdk.platform.trace

import com.combosdk.framework.utils.ComboLog

/**
 * 埋点：交给日志
 */
object MDKOSTracker {
    @JvmStatic
    fun trackListAppPayPlat(action: Int, result: Int) {
        ComboLog.d("track listAppPayPlat action=$action result=$result")
    }

    @JvmStatic
    fun trackPay(payType: Int, step: Int, params: Map<String, Any?>) {
        ComboLog.d("track pay type=$payType step=$step $params")
    }
}
