/*
 * A rule card whose button and close actions come from its caller. It is open, so other rule
 * dialogs can pass their own text.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.view.Gravity
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorsalin.video.R

/**
 * A rule text with one button. The button hands the dialog to [onOK], or closes it when there is
 * none; close runs [onDismiss] and closes. Without a content the invite rules show.
 */
open class RuleDialog(
    context: Context,
    content: String = context.getString(R.string.invite_rule),
    private val onOK: ((RuleDialog) -> Unit)? = null,
    private val onDismiss: (() -> Unit)? = null
) : CardDialog(context) {

    init {
        b.title.put("规则说明")
        b.content.put(content)
        b.content.gravity = Gravity.START
        // Only this close view runs onDismiss; closing by back or by the button skips it.
        b.close.put("✕") {
            onDismiss?.invoke()
            dismiss()
        }
        // onOK returns Unit, never null, so dismiss runs only when there is no onOK.
        b.positive.put("我知道了") { onOK?.invoke(this) ?: dismiss() }
    }

    /** [icon] is drawn left of the title; 0 draws none. */
    fun setTitleText(@StringRes title: Int, @DrawableRes icon: Int) {
        // setText leaves the title's visibility as init set it.
        b.title.setText(title)
        b.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    fun setButtonStyle(@StringRes text: Int, @DrawableRes background: Int) {
        b.positive.setText(text)
        b.positive.setBackgroundResource(background)
    }
}
