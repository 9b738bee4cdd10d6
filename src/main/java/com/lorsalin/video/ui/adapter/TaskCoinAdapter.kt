/*
 * Reuses TaskAdapter's rows for a single task and adds a progress bar with its counts.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import androidx.core.view.isVisible
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.databinding.ItemTaskBinding
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.ui.TaskClickListener

/** The coin card: one task (or none) with its progress toward the target; its button earns coins. */
class TaskCoinAdapter(context: Context, listener: TaskClickListener) : TaskAdapter(context, listener) {

    /**
     * A null task becomes an empty list, so the card shows no row.
     */
    fun setData(task: AppTask?, isTop: Boolean) = setData(listOfNotNull(task), isTop)

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemTaskBinding>, position: Int) {
        // The base bind runs first; the lines below then overwrite its description and button
        // text.
        super.onBindViewHolder(holder, position)
        val task = mData[position]
        holder.binding.run {
            progress.isVisible = true
            progress.max = task.limit.toInt()
            progress.progress = task.progress.toInt()
            // E.g. progress 3 with limit 10 fills the bar 3 of 10 and appends "(3/10)".
            desc.text = "${task.desc} (${task.progress}/${task.limit})"
            button.text = "领金币"
        }
    }
}
