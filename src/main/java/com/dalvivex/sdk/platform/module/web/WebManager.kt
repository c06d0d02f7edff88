/*
 * Opens a web page through one shared WebManager instance. load turns the URL, the optional
 * headers and the optional referrer into a single VIEW intent. The type and title only reach the
 * debug log.
 */
package com.dalvivex.sdk.platform.module.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import com.combosdk.framework.utils.ComboLog
import com.dalvivex.sdk.platform.config.SdkConfig

/**
 * 打开网页：交给系统浏览器，从 SDK context 以新任务启动
 */
class WebManager private constructor() {

    fun load(url: String, headers: Map<String, String>?, referrer: String?, type: Int, title: String) {
        ComboLog.d("WebManager load type=$type title=$title $url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (headers != null) {
            // Each header becomes one string entry of the Bundle, and browsers that honor
            // Browser.EXTRA_HEADERS send them with the first request.
            intent.putExtra(Browser.EXTRA_HEADERS, Bundle().apply { headers.forEach { (k, v) -> putString(k, v) } })
        }
        if (referrer != null) {
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
        }
        // The intent starts from the context that SdkConfig holds, which the tests set to the
        // application. If no installed app can open the URI, startActivity throws
        // ActivityNotFoundException, and that reaches the caller.
        SdkConfig.getInstance().context.startActivity(intent)
    }

    companion object {
        private val instance = WebManager()

        @JvmStatic
        fun getInstance(): WebManager = instance
    }
}
