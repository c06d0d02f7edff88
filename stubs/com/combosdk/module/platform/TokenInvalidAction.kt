// Stand-in for the maker's token-invalid action: a one-button dialog with the message; confirm,
// close and back each dismiss it and run the callback once.
package com.combosdk.module.platform

import android.app.Activity
import com.mihoyo.combo.dialog.OneButtonDialog

object TokenInvalidAction {
    @JvmStatic
    fun invoke(activity: Activity, msg: String?, callback: () -> Unit) {
        var dialog: OneButtonDialog? = null
        val done = {
            dialog?.dismiss()
            callback()
        }
        dialog = OneButtonDialog(activity, done, { _, _ -> done() }, "", "", msg, "OK")
        dialog.setOnCancelListener { done() }
        dialog.show()
    }
}
