/*
 * Reads the default locale's three-letter country code. An empty code, or a locale with no ISO3
 * mapping, gives null.
 */
package com.dalvivex.sdk.platform.common.utils

import java.util.Locale
import java.util.MissingResourceException

object CountryUtils {
    /** 设备的 ISO3 国家码，取不到时为 null */
    @JvmStatic
    fun getCountry(): String? = try {
        Locale.getDefault().isO3Country.ifEmpty { null }
    } catch (e: MissingResourceException) {
        null
    }
}
