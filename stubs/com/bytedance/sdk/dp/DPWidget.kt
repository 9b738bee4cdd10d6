// Stands in for the maker's content SDK video-feed widget API (com.bytedance.sdk.dp: IDPWidgetFactory, IDPWidget,
// DPWidgetDrawParams, IDPDrawListener, IDPAdListener). Plain stand-in: the feed Fragment plays a placeholder item
// (every fifth is an ad), reports play on its first resume, continue on later resumes or when shown again, pause on
// pause or hide, over on destroy; a tap moves to the next item.
package com.bytedance.sdk.dp

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

interface IDPWidgetFactory {
    fun createDraw(params: DPWidgetDrawParams): IDPWidget
}

interface IDPWidget {
    fun getFragment(): Fragment
    fun canBackPress(): Boolean
    fun backRefresh()
    fun destroy()
}

class DPWidgetDrawParams private constructor() {
    internal var drawListener: IDPDrawListener? = null
    internal var adListener: IDPAdListener? = null

    fun listener(l: IDPDrawListener) = apply { drawListener = l }
    fun adListener(l: IDPAdListener) = apply { adListener = l }

    companion object {
        @JvmStatic
        fun obtain() = DPWidgetDrawParams()
    }
}

abstract class IDPDrawListener {
    open fun onDPVideoPlay(map: Map<String, Any>?) {}
    open fun onDPVideoPause(map: Map<String, Any>?) {}
    open fun onDPVideoContinue(map: Map<String, Any>?) {}
    open fun onDPVideoOver(map: Map<String, Any>?) {}
}

abstract class IDPAdListener {
    open fun onDPAdPlayStart(map: Map<String, Any>?) {}
    open fun onDPAdPlayPause(map: Map<String, Any>?) {}
    open fun onDPAdPlayContinue(map: Map<String, Any>?) {}
    open fun onDPAdPlayComplete(map: Map<String, Any>?) {}
}

internal class DPDrawWidget(private val params: DPWidgetDrawParams) : IDPWidget {
    private val fragment = DPDrawFragment().also { it.widget = this }
    private var index = 0
    private var started = false
    private var playing = false

    private val isAd get() = index % 5 == 4
    private val info get() = mapOf<String, Any>("index" to index, "is_ad" to isAd)

    override fun getFragment(): Fragment = fragment
    override fun canBackPress(): Boolean = true
    override fun backRefresh() {
        over()
        index = 0
        start()
    }

    override fun destroy() = over()

    internal fun label() = if (isAd) "广告 ${index / 5 + 1}" else "视频 ${index - index / 5 + 1}"

    internal fun resume() {
        if (playing) return
        if (!started) return start()
        playing = true
        if (isAd) params.adListener?.onDPAdPlayContinue(info) else params.drawListener?.onDPVideoContinue(info)
    }

    internal fun pause() {
        if (!playing) return
        playing = false
        if (isAd) params.adListener?.onDPAdPlayPause(info) else params.drawListener?.onDPVideoPause(info)
    }

    internal fun next() {
        over()
        index++
        start()
    }

    private fun start() {
        started = true
        playing = true
        if (isAd) params.adListener?.onDPAdPlayStart(info) else params.drawListener?.onDPVideoPlay(info)
        fragment.showLabel()
    }

    private fun over() {
        if (!started) return
        started = false
        playing = false
        if (isAd) params.adListener?.onDPAdPlayComplete(info) else params.drawListener?.onDPVideoOver(info)
    }
}

class DPDrawFragment : Fragment() {
    internal var widget: DPDrawWidget? = null
    private var label: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            setOnClickListener { widget?.next() }
            label = this
            showLabel()
        }

    internal fun showLabel() {
        label?.text = widget?.label()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) widget?.resume()
    }

    override fun onPause() {
        super.onPause()
        widget?.pause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) widget?.pause() else widget?.resume()
    }

    override fun onDestroy() {
        widget?.destroy()
        super.onDestroy()
    }
}
