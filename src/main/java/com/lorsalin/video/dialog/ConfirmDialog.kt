/*
 * A general confirm dialog. Callers set the message and the buttons after construction, and each
 * button setter replaces the action of its view.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.util.TypedValue
import android.view.Gravity

/**
 * A title, a message and one or two buttons. Each button runs its action, then closes the dialog.
 * The title shows once set; the left button only when [setPositiveButton] is called.
 */
class ConfirmDialog(context: Context) : CardDialog(context) {

    init {
        b.title.put(null)
        b.content.put(null)
        setConfirmButton("确定")
    }

    /**
     * Gravity and text size in sp apply to the message only; by default it is centred at 15sp.
     */
    fun setMessage(message: String, gravity: Int = Gravity.CENTER, textSizeSp: Float = 15f) {
        b.content.put(message)
        b.content.gravity = gravity
        b.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    }

    fun setPositiveButton(text: String, onClick: () -> Unit) {
        // setPositiveButton drives the left view, b.negative. Its action runs before dismiss, the
        // reverse of most dialogs here.
        b.negative.put(text) {
            onClick()
            dismiss()
        }
    }

    fun setConfirmButton(text: String, onClick: (() -> Unit)? = null) {
        b.positive.put(text) {
            onClick?.invoke()
            dismiss()
        }
    }
}
