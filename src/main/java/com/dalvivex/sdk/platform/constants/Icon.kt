/*
 * Builds an asset URL by plain string concatenation of ASSET_ROOT and the name, so the name is not
 * encoded.
 */
package com.dalvivex.sdk.platform.constants

/**
 * SDK 图片资源路径（assets 下）
 */
object Icon {
    private const val ASSET_ROOT = "file:///android_asset/"

    @JvmStatic
    fun getIconPath(name: String): String = ASSET_ROOT + name
}
