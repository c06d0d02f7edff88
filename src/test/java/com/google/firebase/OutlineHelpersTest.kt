/*
 * Checks that the static helpers of TimestampApiModelOutline0,
 * TimestampExternalSyntheticApiModelOutline0 and DirectoryEntriesReaderApiModelOutline0 pass their
 * arguments to one Android API and return its result. It also checks that bad input fails the way
 * that API or a cast does. A three-byte MediaParser.InputReader feeds the read and length helpers.
 * The kotlin.io.path helpers are reached by reflection on a copy of their class defined inside the
 * Robolectric sandbox, so their exceptions arrive wrapped in InvocationTargetException.
 */
package com.google.firebase

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.media.MediaParser
import android.view.textclassifier.TextSelection
import com.mihoyo.platform.utilities.permissions.inner.PermissionActivity
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import kotlin.io.path.DirectoryEntriesReaderApiModelOutline0
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutlineHelpersTest {
    /**
     * The reader covers the bytes 1, 2 and 3. It copies at most readLength bytes from the current
     * position and returns -1 only once all three have been read.
     */
    private val reader = object : MediaParser.InputReader {
        private val data = byteArrayOf(1, 2, 3)
        private var position = 0
        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            if (position == data.size) return -1
            // For example, at position 1 with readLength 4 it copies min(4, 2) = 2 bytes.
            val n = minOf(readLength, data.size - position)
            data.copyInto(buffer, offset, position, position + n)
            position += n
            return n
        }
        override fun getPosition() = position.toLong()
        override fun getLength() = data.size.toLong()
    }

    /**
     * Robolectric leaves kotlin.* to the app class loader, outside its Android sandbox, so the
     * kotlin.io.path helper is defined inside the sandbox here, as an app's loader would on a device.
     */
    private fun pathHelper(name: String, vararg types: Class<*>): Method {
        val className = DirectoryEntriesReaderApiModelOutline0::class.java.name
        // The class file is read as a resource through the test's loader. Its path is the class
        // name with dots turned into slashes, plus ".class".
        val bytes = javaClass.classLoader!!.getResourceAsStream(className.replace('.', '/') + ".class")!!.readBytes()
        // The anonymous loader defines the class itself, so the copy belongs to it. Its references
        // to Android classes resolve through the parent, which is the loader that loaded this test
        // inside the sandbox.
        val loader = object : ClassLoader(javaClass.classLoader) {
            val helper: Class<*> = defineClass(className, bytes, 0, bytes.size)
        }
        // getMethod finds only public methods, and the static helpers are then invoked with a null
        // receiver.
        return loader.helper.getMethod(name, *types)
    }

    @Test
    fun helpersHandOnToThePlatform() {
        assertEquals(PerformancePoint(1280, 720, 30), TimestampApiModelOutline0.createPerformancePoint(1280, 720, 30))
        assertEquals(PerformancePoint(640, 480, 60), TimestampExternalSyntheticApiModelOutline0.createPerformancePoint(640, 480, 60))
        val buffer = ByteArray(4)
        // Trace of the reader: offset 1 and length 2 take bytes 1 and 2 and return 2. Length 4
        // then gets the single byte left and returns 1. The next read finds the end and returns
        // -1.
        assertEquals(2, TimestampApiModelOutline0.readInput(reader, buffer, 1, 2))
        assertEquals(1, TimestampExternalSyntheticApiModelOutline0.readBytes(reader, buffer, 0, 4))
        assertEquals(-1, TimestampApiModelOutline0.readInput(reader, buffer, 0, 4))
        assertEquals(3L, TimestampApiModelOutline0.getInputLength(reader))
        assertEquals(3L, TimestampExternalSyntheticApiModelOutline0.getLength(reader))
        assertSame(reader, TimestampExternalSyntheticApiModelOutline0.asInputReader(reader))
        // reverseOrder makes the queue hand out its largest element first, so 3 is polled before 2
        // and 1.
        val reversed = TimestampApiModelOutline0.createPriorityQueue(reverseOrder<Int>()).apply { addAll(listOf(1, 3, 2)) }
        assertEquals(3, reversed.poll())
        // A null comparator gives natural ordering, so 1 is polled first.
        val natural = TimestampExternalSyntheticApiModelOutline0.createPriorityQueue<Int>(null).apply { addAll(listOf(2, 1)) }
        assertEquals(1, natural.poll())
        val parent = javaClass.classLoader
        // The class loader helpers are given an empty path, and only the parent they keep is
        // checked.
        assertSame(parent, TimestampApiModelOutline0.createDelegateLastClassLoader("", parent).parent)
        assertSame(parent, TimestampExternalSyntheticApiModelOutline0.createDelegateClassLoader("", parent).parent)
        // The builder asks for characters 1 to 3 of "hello", and build() keeps endIndex 3.
        val builder = pathHelper("createTextSelectionRequestBuilder", CharSequence::class.java, Int::class.java, Int::class.java)
            .invoke(null, "hello", 1, 3) as TextSelection.Request.Builder
        assertEquals(3, builder.build().endIndex)
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertSame(activity.onBackInvokedDispatcher, pathHelper("getBackInvokedDispatcher", PermissionActivity::class.java).invoke(null, activity))
    }

    @Test
    fun castsAndRangesFailAsTheirCallersExpect() {
        // A null input passes through both casts as null, while a String fails the cast with
        // ClassCastException.
        assertNull(TimestampApiModelOutline0.castToInputReader(null))
        assertNull(TimestampExternalSyntheticApiModelOutline0.asInputReader(null))
        assertThrows(ClassCastException::class.java) { TimestampApiModelOutline0.castToInputReader("text") }
        // getLength dereferences its reader, so a null reader throws NullPointerException.
        assertThrows(NullPointerException::class.java) { TimestampExternalSyntheticApiModelOutline0.getLength(null) }
        // A start of 3 with an end of 1 is rejected by the platform builder with
        // IllegalArgumentException, which Method.invoke wraps in InvocationTargetException.
        val error = assertThrows(InvocationTargetException::class.java) {
            pathHelper("createTextSelectionRequestBuilder", CharSequence::class.java, Int::class.java, Int::class.java)
                .invoke(null, "hello", 3, 1)
        }
        assertTrue(error.cause is IllegalArgumentException)
    }
}
