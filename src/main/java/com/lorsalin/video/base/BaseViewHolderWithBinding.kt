/*
 * Ties a RecyclerView holder to a view-binding root and optionally wires an item click that
 * reports the adapter position.
 */
package com.lorsalin.video.base

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * Holder of one item binding; the item view is the binding's root. [onClick], when given, gets the
 * adapter position of a tap on the item.
 */
open class BaseViewHolderWithBinding<VB : ViewBinding>(
    val binding: VB,
    onClick: ((position: Int) -> Unit)? = null
) : RecyclerView.ViewHolder(binding.root) {
    init {
        if (onClick != null) itemView.setOnClickListener {
            // The position is NO_POSITION while an item is being removed or before layout, so such
            // taps are dropped.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) onClick(bindingAdapterPosition)
        }
    }
}
