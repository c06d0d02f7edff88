// Stand-in for the maker's config center: the product config is a map that the host fills.
package com.mihoyo.combo.config

import java.util.concurrent.ConcurrentHashMap

class ConfigCenter private constructor() {
    val config: MutableMap<String, Any> = ConcurrentHashMap()

    companion object {
        private val prod = ConfigCenter()

        @JvmStatic
        fun prodConfig(): ConfigCenter = prod
    }
}
