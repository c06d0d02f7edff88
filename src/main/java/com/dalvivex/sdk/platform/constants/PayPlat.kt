/*
 * Pairs each pay platform with a lowercase displayName; Google Play is the only entry.
 */
package com.dalvivex.sdk.platform.constants

enum class PayPlat(val displayName: String) {
    GooglePlay("googleplay"),
}
