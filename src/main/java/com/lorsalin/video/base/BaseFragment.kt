/*
 * Adds an onShow hook that fires on resume only for a fragment that is not hidden.
 */
package com.lorsalin.video.base

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    /**
     * Called each time the page comes on screen. Tabs are switched with show/hide and hidden tabs
     * are held at STARTED, so the shown tab is the one that resumes.
     */
    open fun onShow() {}

    override fun onResume() {
        super.onResume()
        // A hidden tab that resumes along with its activity skips onShow.
        if (!isHidden) onShow()
    }
}
