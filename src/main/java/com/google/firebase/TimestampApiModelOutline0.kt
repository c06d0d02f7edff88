/*
 * Exposes single Android and Java platform calls as static functions, each one passing its
 * arguments unchanged to one constructor, property or method and returning the result. The
 * functions share no state and need no particular call order. The three no-op functions take no
 * arguments and have no effect.
 */
package com.google.firebase

import android.media.MediaCodecInfo
import android.media.MediaParser.InputReader
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

object TimestampApiModelOutline0 {

  @JvmStatic
  fun castToInputReader(obj: Any?): InputReader? {
    // Unchecked cast: null passes through as null, and any non-null object that is not an
    // InputReader throws ClassCastException.
    return obj as InputReader?
  }

  @JvmStatic
  fun createPerformancePoint(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
    return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
  }

  @JvmStatic
  fun readInput(reader: InputReader, inputData: ByteArray, offset: Int, maxSize: Int): Int {
    return reader.read(inputData, offset, maxSize)
  }

  @JvmStatic
  fun getInputLength(reader: InputReader): Long {
    return reader.length
  }

  @JvmStatic
  fun noOp() {

  }

  @JvmStatic
  fun noOpOne() {

  }

  @JvmStatic
  fun noOpTwo() {

  }

  @JvmStatic
  fun createDelegateLastClassLoader(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
      return DelegateLastClassLoader(dexPath, parent)
  }

    @JvmStatic
    fun <T> createPriorityQueue(comparator: Comparator<T>?): PriorityQueue<T> {
        return PriorityQueue(comparator)
  }
}
