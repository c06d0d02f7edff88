/*
 * Static one-line wrappers around Android media, class-loading and queue constructors; they keep
 * no state, so calls need no order.
 */
package com.google.firebase

import android.media.MediaCodecInfo
import android.media.MediaParser
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

object TimestampExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun readBytes(inputReader: MediaParser.InputReader?, buffer: ByteArray, offset: Int, readLength: Int) = inputReader!!.read(buffer, offset, readLength)
    @JvmStatic
    fun doNothing() {}
    @JvmStatic
    fun getLength(inputReader: MediaParser.InputReader?) = inputReader!!.length
    @JvmStatic
    fun asInputReader(obj: Any?) = obj as MediaParser.InputReader?
    @JvmStatic
    fun doNothing1() {}
    @JvmStatic
    fun createPerformancePoint(width: Int, height: Int, frameRate: Int) = MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    /**
     * Classes are looked up in dexPath before classLoader, reversing the usual parent-first order.
     */
    @JvmStatic
    fun createDelegateClassLoader(dexPath: String?, classLoader: ClassLoader?) = DelegateLastClassLoader(dexPath, classLoader)
    @JvmStatic
    fun <T> createPriorityQueue(comparator: Comparator<in T>?) = PriorityQueue<T>(comparator)
    @JvmStatic
    fun doNothing2() {}
}
