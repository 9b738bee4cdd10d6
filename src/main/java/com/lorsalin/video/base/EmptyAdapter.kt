/*
 * Fills a RecyclerView with exactly one centred, full-size text row whose tap runs the retry
 * callback.
 */
package com.lorsalin.video.base

import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** One full-size row saying the load failed; tapping it calls [onRetry]. */
class EmptyAdapter(private val onRetry: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = TextView(parent.context).apply {
            // MATCH_PARENT in both directions stretches the lone row over the list, so the whole
            // area is tappable.
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            gravity = Gravity.CENTER
            text = "加载失败，点击重试"
            setOnClickListener { onRetry() }
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    /**
     * Nothing to bind: the text and the click listener are set once when the holder is created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
