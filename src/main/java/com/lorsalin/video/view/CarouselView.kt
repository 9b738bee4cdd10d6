/*
 * TextSwitcher that shows a list of strings one at a time, fading between them.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextSwitcher
import android.widget.TextView

/** One line of text at a time from a list; [next] fades to the following line, wrapping around. */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextSwitcher(context, attrs) {

    private var items: List<String> = emptyList()
    private var index = -1

    init {
        // Builds the TextViews the switcher swaps between: centered white single-line text at 13
        // sp, ellipsized at the end.
        setFactory {
            TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 13f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        setInAnimation(context, android.R.anim.fade_in)
        setOutAnimation(context, android.R.anim.fade_out)
    }

    fun setData(list: List<String>) {
        items = list
        // -1 makes the following call show the first item.
        index = -1
        next()
    }

    fun next() {
        if (items.isEmpty()) return
        // With three items the index runs 0, 1, 2, 0; an empty list leaves the current text in
        // place.
        index = (index + 1) % items.size
        setText(items[index])
    }
}
