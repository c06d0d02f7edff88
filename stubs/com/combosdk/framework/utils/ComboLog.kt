// Stand-in for the maker's framework logger: writes to android.util.Log.
package com.combosdk.framework.utils

import android.util.Log

object ComboLog {
    private const val TAG = "ComboSDK"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun w(message: String) {
        Log.w(TAG, message)
    }
}
