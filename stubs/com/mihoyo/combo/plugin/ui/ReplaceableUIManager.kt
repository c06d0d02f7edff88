// Stand-in for the maker's replaceable UI: the loading toast is a plain Toast, shown and closed
// on the main thread.
package com.mihoyo.combo.plugin.ui

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.dalvivex.sdk.platform.config.SdkConfig

object ReplaceableUIManager {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var loadingToast: Toast? = null

    @JvmStatic
    fun showToastWithLoading(text: String) {
        mainHandler.post {
            loadingToast?.cancel()
            loadingToast = Toast.makeText(SdkConfig.getInstance().context, text, Toast.LENGTH_LONG).apply { show() }
        }
    }

    @JvmStatic
    fun closeToastWithLoading() {
        mainHandler.post {
            loadingToast?.cancel()
            loadingToast = null
        }
    }
}
