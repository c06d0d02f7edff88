// Stand-in for the maker's SDK info: the device id is the SDK context's ANDROID_ID.
package com.mihoyo.combo.info

import android.provider.Settings
import com.dalvivex.sdk.platform.config.SdkConfig

object SDKInfo {
    @JvmStatic
    fun deviceId(): String =
        Settings.Secure.getString(SdkConfig.getInstance().context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
