/*
 * Base for the app's card dialogs. The constructor inflates one shared layout and sets up the
 * window and the default actions. Each subclass's init runs after it, fills the views through put
 * and overrides those defaults.
 */
package com.lorsalin.video.dialog

import analytics.Analytics
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogCommonBinding

/**
 * The app's small dialogs: a centred card (dialog_common) with close, title, a big value, a text,
 * two inputs and two buttons. Close, value, inputs and the left button start hidden; close and the
 * right button dismiss until a dialog gives them another action.
 */
open class CardDialog(context: Context) : BaseDialog(context) {
    /**
     * Inflated without a parent; subclasses reach every view of the card through this binding.
     */
    protected val b = DialogCommonBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(b.root)
        window?.run {
            // A ColorDrawable with no color is transparent, so only the card itself is drawn.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Long texts (rules, privacy) scroll inside the card.
        b.content.movementMethod = ScrollingMovementMethod()
        b.close.setOnClickListener { dismiss() }
        // A put with an onClick replaces this listener, and a put without one keeps it.
        b.positive.setOnClickListener { dismiss() }
    }

    /** Shows [text] in this view (null hides it); [onClick], when given, replaces its action. */
    protected fun TextView.put(text: CharSequence?, onClick: (() -> Unit)? = null) {
        this.text = text
        // An empty string still shows the view; only null hides it.
        isVisible = text != null
        if (onClick != null) setOnClickListener { onClick() }
    }

    fun setTitleText(text: String) {
        b.title.put(text)
    }

    /** Logs [event] and shows the dialog. */
    fun showWithEvent(event: String) {
        Analytics.onEvent(event)
        show()
    }
}
