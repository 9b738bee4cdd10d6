/*
 * Pages quiz videos, each with two answer buttons, and tracks every video view it creates so all
 * players can be released together. Binding gives the page its URL and a position tag and redraws
 * the answer state from the item, so a recycled page shows its new item's choice. A tap records
 * the chosen text on the item, redraws the page and reports whether the choice equals the right
 * answer.
 */
package com.lorsalin.video.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.databinding.ItemVideoBinding
import com.lorsalin.video.net.AnswerVideo
import com.lorsalin.video.player.custom.ui.TikTokVideoView

/**
 * Quiz videos, one page each. An item can be answered once; [onAnswer] gets whether the chosen
 * answer is the right one.
 */
class VideoAdapter(private val onAnswer: (hit: Boolean) -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<ItemVideoBinding>>() {

    private val mData = ArrayList<AnswerVideo>()
    /**
     * Views are added and never removed, so releaseAll also reaches pages that are off screen.
     */
    private val mVideoViews = HashSet<TikTokVideoView>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<AnswerVideo>) {
        mData.clear()
        mData.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<AnswerVideo>) {
        val start = mData.size
        mData.addAll(list)
        // Only the appended range is announced, so existing pages are not rebound.
        notifyItemRangeInserted(start, list.size)
    }

    fun getItem(position: Int): AnswerVideo = mData[position]

    fun isEmptyData(): Boolean = mData.isEmpty()

    /** Releases the players of every page this adapter created. */
    fun releaseAll() = mVideoViews.forEach { it.release() }

    override fun getItemCount(): Int = mData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemVideoBinding> {
        val binding = ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = BaseViewHolderWithBinding(binding)
        mVideoViews.add(binding.videoView)
        listOf(binding.answer1, binding.answer2).forEach { answer ->
            answer.setOnClickListener {
                // The position is read at tap time, so a listener set once per holder follows
                // whatever item the holder is bound to.
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = mData[position]
                // Answered items ignore further taps, so a reward is asked for at most once.
                if (item.selectedAnswer() != null) return@setOnClickListener
                // The answer is matched by its button text, so it must equal an entry of answers
                // and rightAnswer exactly.
                item.selected = answer.text.toString()
                showAnswer(binding, item)
                onAnswer(item.selected == item.rightAnswer)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemVideoBinding>, position: Int) {
        val binding = holder.binding
        val item = mData[position]
        // The position tag lets the fragment release players far from the current page.
        binding.videoView.tag = position
        binding.videoView.setUrl(item.videoUrl)
        // A missing answer shows as empty text.
        binding.answer1.text = item.answers.getOrNull(0) ?: ""
        binding.answer2.text = item.answers.getOrNull(1) ?: ""
        showAnswer(binding, item)
    }

    /** Marks the chosen answer selected and, once answered, the right one activated. */
    private fun showAnswer(binding: ItemVideoBinding, item: AnswerVideo) {
        val selected = item.selectedAnswer()
        listOf<TextView>(binding.answer1, binding.answer2).forEach {
            val text = it.text.toString()
            // With nothing chosen, no button is selected or activated; after a wrong pick, the
            // picked button is selected and the right one activated.
            it.isSelected = selected == text
            it.isActivated = selected != null && text == item.rightAnswer
        }
    }
}
