/*
 * Carries an SDK error with a numeric code; the one-argument constructor uses code 0.
 */
package com.dalvivex.sdk.platform.common

/**
 * SDK 内部错误；code 为 1 时表示用户取消
 */
class OSException(val code: Int, message: String?) : RuntimeException(message) {
    constructor(message: String?) : this(0, message)
}
