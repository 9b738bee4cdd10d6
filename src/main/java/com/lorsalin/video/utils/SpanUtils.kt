/*
 * Fluent builder over a SpannableStringBuilder that adds color and size spans.
 */
package com.lorsalin.video.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt

/** Builds styled text; each setter styles the text appended last. */
class SpanUtils {
    private val builder = SpannableStringBuilder()
    /**
     * Start of the last appended text: after "ab" then "cde" it is 2, so a span covers "cde".
     */
    private var start = 0

    fun append(text: CharSequence): SpanUtils = apply {
        start = builder.length
        builder.append(text)
    }

    fun setForegroundColor(@ColorInt color: Int): SpanUtils = span(ForegroundColorSpan(color))

    fun setFontSize(size: Int, isSp: Boolean): SpanUtils = span(AbsoluteSizeSpan(size, isSp))

    fun create(): CharSequence = builder

    private fun span(what: Any) = apply {
        // Exclusive bounds keep text appended later out of this span.
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
