/*
 * Shows sign-in days as a list, each row with its reward text, a day label and a badge that
 * wobbles only while the day can be claimed. The wobble animator is stored in the badge's tag, so
 * the next bind can cancel it and the attach listener set up in onCreateViewHolder can stop or
 * restart it as the row leaves or returns to the window. Tapping a row passes its SignItem to
 * taskClicked.
 */
package com.lorsalin.video.ui.adapter

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.hide
import com.lorsalin.video.common.show
import com.lorsalin.video.databinding.ItemSignBinding
import model.SignInfo.SignItem

class SignAdapter(private val context: Context, private val taskClicked: (SignItem) -> Unit) :
        RecyclerView.Adapter<BaseViewHolderWithBinding<ItemSignBinding>>() {

    private val mData: MutableList<SignItem> = mutableListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<SignItem>?) {
        // The list is replaced wholesale; a null argument empties it.
        mData.clear()
        mData.addAll(data ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemSignBinding>, position: Int) {
        val binding = holder.binding
        val item = mData[position]
        binding.rewardValue.text = item.rewardValue
        // Day 3, for example, reads "3日".
        binding.rewardDay.text = item.day.toString() + "日"
        // A recycled holder still carries the animator from its earlier bind; it is cancelled
        // first so two animators never drive the same badge's rotation.
        val oldAnimator = binding.rewardBadge.tag
        if (oldAnimator is ValueAnimator) {
            oldAnimator.cancel()
        }
        if (item.isClaimable) {
            binding.rewardBadge.isVisible = true
            // Wobbles the badge from 0 to -5 to 5 and back to 0 degrees once per second, repeating
            // until it is cancelled on the next bind or while the row is off the window.
            val animator: ValueAnimator = ValueAnimator.ofFloat(0f, -5f, 5f, 0f)
            animator.duration = 1000
            animator.interpolator = LinearInterpolator()

            animator.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Float
                binding.rewardBadge.rotation = value
            }
            animator.repeatCount = ObjectAnimator.INFINITE
            animator.start()
            // Stored on the badge so the next bind and the attach listener can find it.
            binding.rewardBadge.tag = animator
            binding.rewardValue.show()
        } else {
            binding.rewardBadge.isVisible = false
            binding.rewardValue.hide()
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    private var mGuide: View? = null;

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolderWithBinding<ItemSignBinding> {
        // 创建并返回ViewHolder实例
        val binding = ItemSignBinding.inflate(LayoutInflater.from(context), parent, false)
        val holder = BaseViewHolderWithBinding(binding)
        // The badge's wobble stops when the row leaves the window (scrolled away or the screen
        // closed) and plays again when a claimable row comes back.
        binding.rewardBadge.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The visibility check keeps a cancelled animator left in the tag of a
                // non-claimable row from starting again.
                if (v.isVisible) (v.tag as? ValueAnimator)?.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                (v.tag as? ValueAnimator)?.cancel()
            }
        })
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION (-1) while the row is being removed or not yet
            // laid out, so such taps are ignored instead of indexing mData with -1.
            val position = holder.bindingAdapterPosition
            if (position > RecyclerView.NO_POSITION) {
                val signDay = mData[position]
                taskClicked.invoke(signDay)
                mGuide?.hide()
            }
        }
        return holder
    }
}
