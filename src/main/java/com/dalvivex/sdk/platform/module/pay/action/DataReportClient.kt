/*
 * Logs pay steps as debug lines, each ending with every key set so far. setData adds or overwrites
 * keys, keeping insertion order.
 */
package com.dalvivex.sdk.platform.module.pay.action

import com.combosdk.framework.utils.ComboLog

/**
 * 支付步骤上报：每步的开始、成功与失败连同已设置的数据写入日志
 */
class DataReportClient {
    private val data = LinkedHashMap<String, String>()

    @Synchronized
    fun setData(entries: Array<Pair<String, String>>) {
        data.putAll(entries)
    }

    fun reportStarting(step: String) {
        report("$step starting")
    }

    fun reportSuccess(step: String, message: String, vararg details: String?) {
        report("$step success: $message ${details.joinToString()}")
    }

    fun reportFailure(step: String, throwable: Throwable, message: String, vararg details: String?) {
        // The message is joined to the throwable's message with no separator, so callers end the
        // message with one, such as " | ".
        report("$step failure: $message${throwable.message} ${details.joinToString()}")
    }

    @Synchronized
    private fun report(line: String) {
        ComboLog.d("PayReport $line $data")
    }
}
