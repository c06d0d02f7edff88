/*
 * Passes calls straight through to two Android platform APIs with no added logic. One returns the
 * back-invoked dispatcher of a given PermissionActivity, and the other creates a text-selection
 * request builder over the start to end range of a character sequence.
 */
package kotlin.io.path

import android.view.textclassifier.TextSelection
import android.window.OnBackInvokedDispatcher
import com.mihoyo.platform.utilities.permissions.inner.PermissionActivity

object DirectoryEntriesReaderApiModelOutline0 {

  @JvmStatic
  fun getBackInvokedDispatcher(activity: PermissionActivity): OnBackInvokedDispatcher {
    return activity.onBackInvokedDispatcher
  }

  @JvmStatic
  fun createTextSelectionRequestBuilder(charSequence: CharSequence, start: Int, end: Int): TextSelection.Request.Builder {
    return TextSelection.Request.Builder(charSequence, start, end)
  }

}
