// Stand-in for the maker's one-button dialog: a title, the message, a confirm button and a close
// button that shows a word (the icon path is kept as its description).
package com.mihoyo.combo.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class OneButtonDialog(
    activity: Activity,
    private val onClose: () -> Unit,
    private val onConfirm: (DialogInterface, Int) -> Unit,
    private val title: String,
    private val closeIconPath: String,
    private val message: String?,
    private val confirmText: String,
) : Dialog(activity) {

    lateinit var closeButton: Button
        private set
    lateinit var confirmButton: Button
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeButton = Button(context).apply {
            text = "Close"
            contentDescription = closeIconPath
            setOnClickListener { onClose() }
        }
        confirmButton = Button(context).apply {
            text = confirmText
            setOnClickListener { onConfirm(this@OneButtonDialog, DialogInterface.BUTTON_POSITIVE) }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(closeButton)
            addView(TextView(context).apply {
                text = title
                visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            })
            addView(TextView(context).apply { text = message })
            addView(confirmButton)
        })
    }
}
