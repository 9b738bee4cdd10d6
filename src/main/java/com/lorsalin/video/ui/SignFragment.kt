/*
 * Shows the daily sign-in list from TaskManager.signInfo and lets the user claim a day. A
 * claimable item first plays a rewarded ad, and only the reward callback sends the sign-in
 * request, then refreshes tasks and shows the reward dialog. Clicks reach onSignTaskClicked
 * through SignAdapter's callback or through a one-time guide overlay, and both routes remove that
 * overlay first. When signInfo is null the list is swapped for an EmptyAdapter whose retry clears
 * it and requests tasks again; the next non-null value puts SignAdapter back.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardAdListener
import com.lorsalin.video.common.dp
import com.lorsalin.video.common.prepareGuideView
import com.lorsalin.video.common.remove
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.FragmentSignBinding
import com.lorsalin.video.dialog.SignRewardDialog
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.adapter.SignAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.HighlightView
import model.SignInfo.SignItem
import kotlinx.coroutines.launch
import analytics.Analytics

class SignFragment : BaseFragment() {
    private val mBinding by lazy { FragmentSignBinding.inflate(layoutInflater) }
    /**
     * Each item click removes any guide overlay before handling the claim.
     */
    private val mAdapter by lazy {
        SignAdapter(requireActivity()) {
            mGuide?.remove()
            onSignTaskClicked(it)
        }
    }
    /**
     * Holds the guide overlay, which lives on the window decor view rather than in this fragment's
     * layout, so it stays on screen until removed explicitly.
     */
    var mGuide: View? = null

    /**
     * Items that are not claimable only get a toast; no ad is shown.
     */
    internal fun onSignTaskClicked(signItem: SignItem) {
        if (signItem.isClaimable) {
            AdHelper.showRewardAd(requireActivity(), object : RewardAdListener() {
                override fun onAdError(error: String) {
                    super.onAdError(error)
                    showToast(R.string.claim_failed)
                }

                // The sign-in request is sent only from this callback, never from onAdError, with
                // the item's day as the "day" field of the JSON body.
                override fun onRewardedVideo(adId: String, rewarded: Boolean, tid: String) {
                    super.onRewardedVideo(adId, rewarded, tid)
                    lifecycleScope.launch {
                        val result = apiService().signIn(toJsonBody(mapOf("day" to signItem.day)))
                            .awaitResult()
                        // A null result counts as failure here, the same as an unsuccessful one.
                        if (result?.isSuccess == true) {
                            TaskManager.requestTasks()
                            val activity = requireActivity()
                            SignRewardDialog(activity, signItem.day, signItem.title).show()
                        } else {
                            showToast(R.string.claim_failed_contact_customer_service)
                        }
                    }
                }
            })
        } else {
            showToast(R.string.cannot_claim)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mBinding.root
    }

    override fun onShow() {
        super.onShow()
        // Tasks are requested again every time the page is shown, so the observed signInfo stays
        // current.
        TaskManager.requestTasks()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The event name depends on login state at the moment the view is created.
        Analytics.onEvent(if (UserManager.isLoggedIn()) "sign_page_show_l" else "sign_page_show_u")

        mBinding.recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mBinding.recyclerView.adapter = mAdapter

        mBinding.rule.setOnClickListener {
            Analytics.onEvent("sign_rule_click")
            SignRuleDialog(requireActivity()).show()
        }

        TaskManager.signInfo.observe(viewLifecycleOwner) {
            if (it != null) {
                mAdapter.setData(it.items)
                // The last item drives both the day counter and the guide; with null or empty
                // items cur is null and the counter shows 0.
                val cur = it.items?.lastOrNull()
                mBinding.signDay.text = (cur?.count ?: 0).toString()
                mBinding.signProgress.text = getString(
                    R.string.a_slash_b,
                    it.signedDays,
                    it.totalDays
                )
                // Reinstates the real adapter after a null value had replaced it with
                // EmptyAdapter.
                if (mBinding.recyclerView.adapter != mAdapter) {
                    mBinding.recyclerView.adapter = mAdapter
                }
                // The flag is written right after scheduling rather than when the guide appears,
                // so it is tried only once even if the delayed checks below bail out.
                if (!AppPrefs.getBoolean("action_sign_guide_show")) {
                    // The 200 ms delay lets the list lay out so the last item's view holder can be
                    // found.
                    mBinding.recyclerView.postDelayed({
                        // Only an explicitly non-claimable last item stops the guide; a null cur
                        // carries on.
                        if (cur?.isClaimable == false) return@postDelayed
                        // The last position falls back to 0 when items is null.
                        val holder = mBinding.recyclerView.findViewHolderForAdapterPosition(it.items?.lastIndex ?: 0)
                        if (holder !is BaseViewHolderWithBinding<*>) return@postDelayed
                        val itemPosition = intArrayOf(0, 0)
                        // Window coordinates are needed because the overlay is placed in the
                        // window, not in the list.
                        holder.itemView.getLocationInWindow(itemPosition)

                        mGuide?.remove()
                        mGuide = FrameLayout(requireActivity()).apply {
                            addView(HighlightView(requireActivity()).apply {
                                highlight(holder.itemView, 10f, null)
                            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

                            addView(ImageView(requireActivity()).apply {
                                prepareGuideView()
                                setImageResource(R.drawable.sign_guide_icon)
                            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                gravity = Gravity.END or Gravity.TOP
                                // For example, an item at window y 600 with dp(40f) giving 120 px
                                // yields a top margin of 720, putting the icon 40 dp below the
                                // item's top.
                                topMargin = itemPosition[1] + dp(40f).toInt()
                                marginEnd = dp(40f).toInt()
                            })

                            // A tap anywhere on the overlay dismisses it and claims the last item.
                            setOnClickListener {
                                mGuide?.remove()
                                cur?.let {
                                    onSignTaskClicked(it)
                                }
                            }
                        }
                        (requireActivity().window.decorView as FrameLayout).addView(mGuide, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }, 200)
                    AppPrefs.putBoolean("action_sign_guide_show")
                }
            } else {
                // With no data the progress reads 0 of 6.
                mBinding.signProgress.text = getString(R.string.a_slash_b, 0, 6)
                // Retry clears the adapter and requests tasks; the observer puts SignAdapter back
                // when data arrives.
                mBinding.recyclerView.adapter = EmptyAdapter {
                    mBinding.recyclerView.adapter = null
                    TaskManager.requestTasks()
                }
            }
        }
    }
}
