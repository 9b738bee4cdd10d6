/*
 * TextView styled as a white monospace timer badge that formats a millisecond count.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.lorsalin.video.R
import java.util.Locale

/** Shows a remaining time as HH:MM:SS; [reset] clears it until a time is set again. */
class CountDownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /** Remaining time in ms. */
    var time: Long = 0L
        set(value) {
            field = value.coerceAtLeast(0L)
            // Rounds up to whole seconds, so 1 ms shows 00:00:01 and only 0 shows zeros; 3661000
            // ms gives 01:01:01.
            val s = (field + 999) / 1000
            text = String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        }

    init {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.MONOSPACE
        val h = context.px(10f).toInt()
        // The vertical padding is a third of the 10 dp horizontal padding.
        setPadding(h, h / 3, h, h / 3)
        setBackgroundResource(R.drawable.shape_tips_bg)
        reset()
    }

    fun reset() {
        time = 0L
        // Replaces the zero time's text with a placeholder.
        text = "--:--:--"
    }
}
