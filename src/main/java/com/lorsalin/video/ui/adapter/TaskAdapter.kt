/*
 * Shows AppTask rows from a list the caller replaces wholesale and reports taps to a
 * TaskClickListener. The row and its button both end in the holder's click callback, which looks
 * the task up by index in mData. The list is protected so subclasses can bind extra fields from
 * the same data.
 */
package com.lorsalin.video.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.databinding.ItemTaskBinding
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.ui.TaskClickListener

/**
 * Task rows: title, description, coin reward and a button ("领取" once completed, else "去完成").
 * A tap on the row or the button goes to [listener].
 */
open class TaskAdapter(
    private val context: Context,
    private val listener: TaskClickListener,
) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemTaskBinding>>() {

    protected val mData = ArrayList<AppTask>()
    private var mIsTop = false

    /** [isTop]: nothing is shown above this list, so its first row needs no gap. */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<AppTask>, isTop: Boolean) {
        mData.clear()
        mData.addAll(list)
        mIsTop = isTop
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemTaskBinding> {
        val holder = BaseViewHolderWithBinding(ItemTaskBinding.inflate(LayoutInflater.from(context), parent, false)) {
            // Looks the task up by the index the holder passes, reading mData as it is at tap
            // time.
            listener.onTaskClick(mData[it])
        }
        // The button forwards to the row's click, so both share one handler.
        holder.binding.button.setOnClickListener { holder.itemView.performClick() }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemTaskBinding>, position: Int) {
        val task = mData[position]
        // When something sits above the list, only the first row gets a 10 dp top gap, e.g. 30 px
        // at density 3; every other row is reset to 0 because holders are reused.
        holder.binding.run {
            (root.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                if (position == 0 && !mIsTop) (10 * context.resources.displayMetrics.density).toInt() else 0
            title.text = task.title
            desc.text = task.desc
            reward.text = "+${task.rewardList.firstOrNull()?.amount ?: 0}"
            button.text = if (task.isCompleted) "领取" else "去完成"
            button.isSelected = task.isCompleted
        }
    }
}
