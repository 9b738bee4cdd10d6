/*
 * Lays items out in a line while a PagerSnapHelper settles scrolling on whole pages, and turns the
 * RecyclerView's child attach, detach and idle events into OnViewPagerListener calls. The scroll
 * methods record the latest delta in drift, which decides the direction reported when a page
 * detaches. The helper and the attach listener are hooked up when the manager joins a RecyclerView
 * and removed when it leaves, so the listener only hears events while attached.
 */
package com.lorsalin.video.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** A LinearLayoutManager that snaps one full page at a time and reports page changes. */
class ViewPagerLayoutManager(context: Context, orientation: Int) :
    LinearLayoutManager(context, orientation, false) {

    interface OnViewPagerListener {
        fun onPageRelease(isNext: Boolean, position: Int)
        fun onInitComplete()
        fun onPageSelected(position: Int, isBottom: Boolean, isNewPage: Boolean)
    }

    private val snapHelper = PagerSnapHelper()
    private var listener: OnViewPagerListener? = null
    private var drift = 0
    /**
     * Holds the position of the page last reported. It is reset to 0 when the first page is laid
     * out alone, so the first idle on page 0 reports isNewPage false.
     */
    private var lastSelected = RecyclerView.NO_POSITION

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // The first page laid out alone means the list has just been (re)filled.
            if (childCount == 1 && getPosition(view) == 0) {
                lastSelected = 0
                listener?.onInitComplete()
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // isNext is true when the last scroll delta was zero or positive, that is, toward
            // higher positions.
            listener?.onPageRelease(drift >= 0, getPosition(view))
        }
    }

    fun setOnViewPagerListener(listener: OnViewPagerListener) {
        this.listener = listener
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        snapHelper.attachToRecyclerView(view)
        view.addOnChildAttachStateChangeListener(attachListener)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeOnChildAttachStateChangeListener(attachListener)
        snapHelper.attachToRecyclerView(null)
        super.onDetachedFromWindow(view, recycler)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != RecyclerView.SCROLL_STATE_IDLE) return
        val page = snapHelper.findSnapView(this) ?: return
        val position = getPosition(page)
        val isNew = position != lastSelected
        lastSelected = position
        // isBottom compares against the last adapter position. For example, with 6 items, settling
        // on position 5 reports true.
        listener?.onPageSelected(position, position == itemCount - 1, isNew)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        drift = dy
        return super.scrollVerticallyBy(dy, recycler, state)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        drift = dx
        return super.scrollHorizontallyBy(dx, recycler, state)
    }
}
