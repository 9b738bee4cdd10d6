/*
 * Hosts a player fragment supplied by VideoEnginer as a child fragment and ties a CountDownManager
 * countdown to playback state. Both callback objects handed to VideoEnginer send start and resume
 * events to onStartRecord and stop and pause events to onStopRecord. mIsPlaying is shared between
 * them, so repeated start signals do not restart the countdown. Lifecycle, hidden-state and
 * visibility-hint changes are forwarded to the player fragment, and pause and resume also drive
 * the circle float view.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import analytics.Analytics
import com.lorsalin.video.CountDownManager
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.databinding.FragmentHomeBinding
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.R

/**
 * Home tab hosting the video player fragment and the answer entrance.
 */
class HomeFragment : BaseFragment() {
    
    /**
     * Inflated once on first access; onCreateView returns this same root each time it is called.
     */
    private val mBinding by lazy { FragmentHomeBinding.inflate(layoutInflater) }
    
    /**
     * Each callback reads this in onStartRecord before updating it, so the check sees the state
     * from before the current event.
     */
    private var mIsPlaying = false
    
    /**
     * Built lazily, so the first call that touches the engine or its playerFragment creates it
     * along with both callbacks.
     */
    private val mVideoEnginer by lazy {
        VideoEnginer(
            object : VideoEnginer.PlayerCallback {
                override fun onStartPlay() {
                    onStartRecord()
                    mIsPlaying = true
                }
                
                override fun onStopPlay() {
                    onStopRecord()
                    mIsPlaying = false
                }
                
                override fun onResumePlay() {
                    onStartRecord()
                    mIsPlaying = true
                }
                
                override fun onPausePlay() {
                    onStopRecord()
                    mIsPlaying = false
                }
                
            },
            object : VideoEnginer.VideoCallback {
                override fun onVideoStart() {
                    onStartRecord()
                    mIsPlaying = true
                }
                
                override fun onVideoStop() {
                    onStopRecord()
                    mIsPlaying = false
                }
                
                override fun onVideoResume() {
                    onStartRecord()
                    mIsPlaying = true
                }
                
                override fun onVideoPause() {
                    onStopRecord()
                    mIsPlaying = false
                }
                
            },
        )
    }
    
    /**
     * Starts the countdown only when playback goes from stopped to playing. For example,
     * onVideoStart followed by onResumePlay starts it once, because the second call finds
     * mIsPlaying already true.
     */
    private fun onStartRecord() {
        if (!mIsPlaying) {
            CountDownManager.startCountDown(viewLifecycleOwner)
        }
    }
    
    /**
     * Stops without checking state, so every stop or pause event calls stopCountDown.
     */
    private fun onStopRecord() {
        CountDownManager.stopCountDown(viewLifecycleOwner)
    }
    
    fun canBackPress(): Boolean {
        return mVideoEnginer.canBackPress();
    }
    
    
    /**
     * Created on first use with requireActivity, so it must first be touched while the fragment is
     * attached.
     */
    private val mCircleFloat by lazy { CircleFloatView(requireActivity()) }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mBinding.root
    }
    
    /**
     * Releases the engine before the base teardown runs.
     */
    override fun onDestroy() {
        mVideoEnginer.release();
        super.onDestroy()
    }
    
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        mVideoEnginer.playerFragment.onHiddenChanged(hidden)
    }
    
    override fun onPause() {
        super.onPause()
        mVideoEnginer.playerFragment.onPause()
        mCircleFloat.pause()
    }
    
    override fun onResume() {
        super.onResume()
        mVideoEnginer.playerFragment.onResume()
        mCircleFloat.resume()
        // Check if full circle reached and click the float button
        if (mCircleFloat.isFullCircleReached()) {
            // A null adLoader makes the comparison false, so the click is simulated only when a
            // loader exists and reports the reward slot ready.
            val ad = AdHelper.adLoader?.isReady(getString(R.string.csj_reward_re)) == true
            if (ad) mCircleFloat.onFullCircleClicked()

        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The player fragment then replaces the contents of R.id.container through a synchronous
        // commit that goes ahead even if state was already saved.
        super.onViewCreated(view, savedInstanceState)
        // Initialize VideoEnginer and attach fragment
        
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.container, mVideoEnginer.playerFragment)
            .commitNowAllowingStateLoss()
        
        mBinding.answerEntrance.setOnClickListener {
            Analytics.onEvent("qa_entrance_click")
            // Posts the "ANSWER" tab key on SwitchTabEvent; the tab change is left to whatever
            // consumes that event.
            FlowBus.post(SwitchTabEvent, "ANSWER")
        }
        
        mBinding.answerClose.setOnClickListener {
            Analytics.onEvent("qa_entrance_close_click")
            // Hides both views on this binding only; the choice is not recorded anywhere.
            mBinding.answerEntrance.visibility = View.GONE
            mBinding.answerClose.visibility = View.GONE
        }
        
        
        // Logs one of two show events, picked by login state, each time the view is created.
        if (UserManager.isLoggedIn()) {
            Analytics.onEvent("video_home_show_login")
        } else {
            Analytics.onEvent("video_home_show_un_login")
        }
        
    }
    
    fun refresh() {
        mVideoEnginer.refresh();
    }
    
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Passes the visibility hint on to the child player fragment.
        mVideoEnginer.playerFragment.setUserVisibleHint(isVisibleToUser)
    }
}
