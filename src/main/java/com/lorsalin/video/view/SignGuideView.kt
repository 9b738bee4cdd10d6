/*
 * Gives the sign-in guide a named entry point: showAt passes its target, radius and tap action
 * unchanged to the inherited highlight.
 */
package com.lorsalin.video.view

import android.content.Context
import android.view.View

/** The sign-in guide overlay: highlights the first sign item; a tap on it signs. */
class SignGuideView(context: Context) : HighlightView(context) {

    fun showAt(target: View, radius: Float, onClick: () -> Unit) = highlight(target, radius, onClick)
}
