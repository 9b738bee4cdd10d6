/*
 * Shows a list of amounts with at most one selected row and reports each chosen item through
 * itemSelected. setData replaces the list and selects the first entry. select and row clicks move
 * the selection, and clearSelected removes it. Every change calls notifyDataSetChanged so each
 * row's root selected state is redrawn from mSelected. Binding also decides whether the leftCount
 * label shows a limited or a remaining count.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.databinding.ItemAmountBinding
import appmodel.AmountItem

class AmountAdapter(
    private val context: Context,
    private val itemSelected: (AmountItem) -> Unit,
) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemAmountBinding>>() {
    /**
     * The adapter owns this list; setData copies entries into it, so later changes to the caller's
     * list are not seen.
     */
    private var mData = ArrayList<AmountItem>()

    /**
     * Index into mData of the selected row, or -1 for none; onBindViewHolder compares each
     * position against it.
     */
    private var mSelected = -1

    fun clearSelected() {
        mSelected = -1
        notifyDataSetChanged()
    }

    fun select(position: Int) {
        // Positions outside mData, including -1, are ignored and do not call itemSelected.
        if (mData.isNotEmpty() && position in mData.indices) {
            val item = mData[position]
            mSelected = position
            itemSelected(item)
            notifyDataSetChanged()
        }
    }

    /**
     * A null list is treated as empty; for an empty list mSelected keeps its previous value and
     * itemSelected is not called.
     */
    fun setData(list: List<AmountItem>?) {
        mData.clear()
        mData.addAll(list ?: emptyList())
        if (mData.isNotEmpty()) {
            mSelected = 0
            itemSelected(mData[0])
        }

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: BaseViewHolderWithBinding<ItemAmountBinding>,
        position: Int,
    ) {
        val mViewBinding = holder.binding
        val item = mData[position]
        mViewBinding.root.isSelected = mSelected == position
        // Each branch sets visibility explicitly because holders are recycled; e.g. a limited item
        // with amount 4999 and remainingCount 3 shows limited_ds with 3, while amount 5000 hides
        // the label.
        if (item.isLimited) {
            if (item.amount >= 5000L) {
                mViewBinding.leftCount.visibility = View.GONE
            } else {
                mViewBinding.leftCount.visibility = View.VISIBLE
                mViewBinding.leftCount.text =
                    context.getString(R.string.limited_ds, item.remainingCount)
            }
        } else if(item.remainingCount > 0){
            mViewBinding.leftCount.visibility = View.VISIBLE
            mViewBinding.leftCount.text =
                context.getString(R.string.left_d, item.remainingCount)
        }else{
            mViewBinding.leftCount.visibility = View.GONE
        }
        mViewBinding.amount.text = item.amount.formatAmount()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): BaseViewHolderWithBinding<ItemAmountBinding> {
        val holder = BaseViewHolderWithBinding<ItemAmountBinding>(
            ItemAmountBinding.inflate(
                LayoutInflater.from(
                    context
                ), parent, false
            ),
            null
        )
        holder.binding.root.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION (-1) while the holder is not bound to a
            // position, so such clicks are dropped.
            val position = holder.bindingAdapterPosition
            if (position >= 0) {
                val item = mData[position]
                mSelected = position
                itemSelected(item)
                notifyDataSetChanged()
            }
        }
        return holder
    }
}
