/*
 * Shows a vertically paged list of quiz videos, plays only the page in view, and reacts to answer
 * taps with a toast and an analytics event, opening a reward dialog when the answer is right. Page
 * callbacks from the layout manager go to onSelected, which pauses the tracked videos, releases
 * distant ones and starts the current one. mVideoViewSet, mVideoView and mCurrentPosition are
 * shared between those callbacks and the lifecycle hooks. request loads videos, replacing the list
 * on refresh or appending on load-more. When a video ends without an answer, a guide image is
 * placed beside the correct answer.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.*
import com.lorsalin.video.databinding.FragmentAnswerBinding
import com.lorsalin.video.databinding.ItemVideoBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.flowbus.AnswerNextVideoEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.net.*
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import com.lorsalin.video.player.custom.ui.TikTokView
import com.lorsalin.video.ui.adapter.VideoAdapter
import com.lorsalin.video.view.ViewPagerLayoutManager

import kotlinx.coroutines.launch

import kotlin.math.absoluteValue
import kotlin.random.Random

import analytics.Analytics

class AnswerFragment : BaseFragment(), TikTokView.OnVideoPlayEndListener {
    internal val mBinding by lazy { FragmentAnswerBinding.inflate(layoutInflater) }
    private val mViewPagerLayoutManager by lazy { ViewPagerLayoutManager(requireActivity(), RecyclerView.VERTICAL) }
    /**
     * The guide is hidden on every tap. Only a hit (true) leads on to onReceiveReward; a miss only
     * shows the wrong-answer toast and logs its event.
     */
    internal val mAdapter by lazy { VideoAdapter { hit -> mGuideView?.hide();if (hit) { Analytics.onEvent("qa_right_click");showToast(R.string.tip_answer_right);onReceiveReward() } else { showToast(R.string.tip_answer_wrong);Analytics.onEvent("qa_wrong_click") } } }
    /**
     * -1 means no page is selected. releaseAll resets it to this value, and onResume and
     * onVideoPlayEnd do nothing while it is negative.
     */
    private var mCurrentPosition = -1
    private var mVideoView: TikTokVideoView? = null
    /**
     * Holds the video views that have been started and not yet released. onPause and onSelected
     * pause every one of them.
     */
    private val mVideoViewSet = mutableSetOf<TikTokVideoView>()
    private var mCurrentPlayHolder: BaseViewHolderWithBinding<ItemVideoBinding>? = null
    /**
     * Set to true when the reward flow pauses playback, so onResume does not restart the video.
     * onSelected sets it back to null.
     */
    private var mPauseByManual: Boolean? = null
    var mGuideView: ImageView? = null

    // Releases video views that are three or more pages away from the given position
    private fun checkAndRelease(position: Int) {
        val items = mVideoViewSet.iterator()
        for (videoView in items) {
            // Views whose tag is not an Int are skipped and stay in the set.
            val pos = videoView.tag as? Int ?: continue
            // Views fewer than three pages away stay in the set. For example, at position 5 the
            // view tagged 3 is kept (distance 2), while the one tagged 2 is released (distance 3).
            if ((position - pos).absoluteValue < 3) continue
            videoView.release()
            // Removing through the iterator keeps the ongoing loop valid.
            items.remove()
        }
    }

    internal fun onReceiveReward() {
        mGuideView?.hide()
        mVideoView?.pause()
        mPauseByManual = true
        lifecycleScope.launch {
            // The last ad's id and its ecpm, cut to an integer, are sent as strings. An empty
            // string is sent for either one when no ad info exists.
            val dto = apiService().getMaxReward("DVQ0001", AdHelper.lastAdInfo?.id ?: "", AdHelper.lastAdInfo?.ecpm?.toInt()?.toString() ?: "").awaitData()
            // Random values are used when the server returns no reward
            val (redAmount, onlyRedAmount, coinAmount) = if (dto == null) {
                Triple(
                    (4000L..6000L).random(Random),
                    (160L..210L).random(Random),
                    (5000L..10000L).random(Random)
                )
            } else {
                // Any field the server leaves out becomes 0.
                Triple(dto.redAmount ?: 0L, dto.onlyRedAmount ?: 0L, dto.coinAmount ?: 0L)
            }
            RewardDialog(requireActivity(), "DVQ0001", redAmount, onlyRedAmount, coinAmount).show()
        }
    }

    private fun onSelected(position: Int) {
        mGuideView?.hide()
        val recyclerView = mBinding.recyclerView
        // The first attached child is treated as the page to play. Nothing happens when no child
        // is attached.
        val childAt = recyclerView.getChildAt(0) ?: return
        mCurrentPlayHolder = recyclerView.getChildViewHolder(childAt) as? BaseViewHolderWithBinding<ItemVideoBinding>
        mCurrentPlayHolder?.let { holder ->
            val viewBinding = holder.binding
            mVideoViewSet.forEach { videoView -> videoView.pause() }
            checkAndRelease(position)
            // The end listener is moved from the previous view to the new one, so only the playing
            // video can trigger the guide.
            mVideoView?.setOnVideoPlayEndListener(null)
            viewBinding.videoView.setOnVideoPlayEndListener(this@AnswerFragment)
            mVideoView = viewBinding.videoView
            mVideoViewSet.add(viewBinding.videoView)
            viewBinding.videoView.start()
            mCurrentPosition = position
        }
        // This is cleared even when no holder was found.
        mPauseByManual = null
        Analytics.onEvent("qa_video_show")
    }

    internal fun releaseAll() {
        mVideoView = null
        // mVideoView is dropped before the adapter releases its players, so no later call reaches
        // a released view.
        mAdapter.releaseAll()
        mVideoViewSet.clear()
        mCurrentPosition = -1
    }

    internal fun request(refresh: Boolean) {
        lifecycleScope.launch {
            // The stored page is never below 1. The next page is saved only when a response body
            // arrives.
            val reqPage = AppPrefs.answerPage().coerceAtLeast(1)
            val dto = apiService().getAnswerVideos(reqPage).awaitBody()
            dto?.let { d -> AppPrefs.saveAnswerPage(d.nextPage()) }
            // A failed request yields an empty list, so a refresh still clears old items.
            val list = dto?.videoList() ?: ArrayList()
            if (refresh) {
                mAdapter.setData(list)
                // Tracked views and the current position are reset after the new data is set, then
                // the list returns to the first page.
                releaseAll()
                mBinding.recyclerView.scrollToPosition(0)
            } else mAdapter.addData(list)
            mBinding.refreshLayout.finishRefresh()
            mBinding.refreshLayout.finishLoadMore()
            mBinding.loading.visibility = View.GONE
            // The empty-state adapter retries with the same refresh flag, detaching itself and
            // showing the loader first.
            if (mAdapter.isEmptyData()) mBinding.recyclerView.adapter = EmptyAdapter {
                mBinding.recyclerView.adapter = null
                mBinding.loading.visibility = View.VISIBLE
                request(refresh)
            } else if (mBinding.recyclerView.adapter != mAdapter) mBinding.recyclerView.adapter = mAdapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = mBinding.root

    override fun onDestroyView() {
        releaseAll()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        mVideoViewSet.forEach { videoView -> videoView.pause() }
    }

    override fun onResume() {
        super.onResume()
        // A video paused by the reward flow stays paused on return.
        if (mPauseByManual == true) return
        mBinding.recyclerView.postDelayed({
            // The 200 ms delay and the window-focus check keep playback from restarting while
            // another window, such as a dialog, has focus.
            if (requireActivity().hasWindowFocus() && mCurrentPosition >= 0) onSelected(
                mCurrentPosition
            )
        }, 200)
    }

    override fun onVideoPlayEnd() {
        if (mCurrentPosition < 0) return
        val item = mAdapter.getItem(mCurrentPosition)
        // Already-answered items get no guide.
        if (item.selectedAnswer() != null) return
        mGuideView?.hide()
        mCurrentPlayHolder?.let {
            val viewBinding = it.binding
            val guideView = ImageView(requireActivity())
            Glide.with(this@AnswerFragment).asDrawable().load(R.drawable.lay_guide).into(guideView)
            val lp = ConstraintLayout.LayoutParams(dp(100f).toInt(), dp(100f).toInt())
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            // Place the guide next to the correct answer
            val textView = if (viewBinding.answer1.text.toString() == item.rightAnswer) viewBinding.answer1 else viewBinding.answer2
            val point = IntArray(2)
            textView.getLocationInWindow(point)
            val (x, y) = point
            // The guide is offset 128 dp right of and 30 dp above the answer's window position.
            // For example, an answer at (40, 900) px on a 1x screen puts the guide's margins at
            // 168 and 870.
            lp.leftMargin = x + dp(128f).toInt()
            lp.topMargin = y - dp(30f).toInt()
            mBinding.root.addView(guideView, lp)
            mGuideView = guideView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewPagerLayoutManager.setOnViewPagerListener(object : ViewPagerLayoutManager.OnViewPagerListener {
            override fun onPageRelease(isNext: Boolean, position: Int) {
                // Only the page currently playing is paused when it scrolls away.
                if (mCurrentPosition == position) mVideoView?.pause()
            }

            override fun onInitComplete() {
                // The first layout selects page 0 directly.
                mCurrentPosition = 0
                onSelected(0)
            }

            override fun onPageSelected(position: Int, isBottom: Boolean, isNewPage: Boolean) {
                // Re-selecting the same page is ignored, so the playing video is not restarted.
                if (mCurrentPosition == position) return
                onSelected(position)
                if (isBottom) AdHelper.onPageSwitched()
            }

        })
        mBinding.refreshLayout.setOnRefreshListener { request(true) }
        mBinding.refreshLayout.setOnLoadMoreListener { request(false) }
        mBinding.refreshLayout.setEnableFooterTranslationContent(false)
        mBinding.refreshLayout.setEnableScrollContentWhenLoaded(false)
        mBinding.recyclerView.layoutManager = mViewPagerLayoutManager
        mBinding.loading.visibility = View.VISIBLE
        request(true)
        observeEvent(this, AnswerNextVideoEvent) {
            // Scrolling by the list's measured height moves exactly one page forward.
            mBinding.recyclerView.smoothScrollBy(0, mBinding.recyclerView.measuredHeight)
        }
    }

}
