package com.google.firebase

import android.media.MediaCodecInfo
import android.media.MediaParser
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

object TimestampExternalSyntheticApiModelOutline0 {
    /**
     * Throws NullPointerException on a null reader; otherwise returns the read count, or -1 at end
     * of input.
     */
    @JvmStatic
    @JvmName(name = "readBytes")
    fun readBytes(inputReader: MediaParser.InputReader?, bArr: ByteArray, i: Int, i2: Int) = inputReader!!.read(bArr, i, i2)
    @JvmStatic
    @JvmName(name = "doNothing")
    fun doNothing() {}
    @JvmStatic
    @JvmName(name = "getLength")
    fun getLength(inputReader: MediaParser.InputReader?) = inputReader!!.getLength()
    /**
     * Null stays null; any other non-InputReader object throws ClassCastException.
     */
    @JvmStatic
    @JvmName(name = "asInputReader")
    fun asInputReader(obj: Any?) = obj as MediaParser.InputReader?
    @JvmStatic
    @JvmName(name = "doNothing1")
    fun doNothing1() {}
    @JvmStatic
    @JvmName(name = "createPerformancePoint")
    fun createPerformancePoint(i: Int, i2: Int, i3: Int) = MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3)
    /**
     * Classes are looked up in str before classLoader, reversing the usual parent-first order.
     */
    @JvmStatic
    @JvmName(name = "createDelegateClassLoader")
    fun createDelegateClassLoader(str: String?, classLoader: ClassLoader?) = DelegateLastClassLoader(str, classLoader)
    /**
     * A null comparator means the elements' natural ordering.
     */
    @JvmStatic
    @JvmName(name = "createPriorityQueue")
    fun <T> createPriorityQueue(comparator: Comparator<in T>?) = PriorityQueue<T>(comparator)
    @JvmStatic
    @JvmName(name = "doNothing2")
    fun doNothing2() {}
}
