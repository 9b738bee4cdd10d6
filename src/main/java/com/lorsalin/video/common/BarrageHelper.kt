/*
 * Shows API-supplied barrage entries as views that scroll right to left across a ConstraintLayout.
 * start loads entries into the shared queue when it is empty, then a lifecycle-bound job adds one
 * view every five seconds. Each view animates itself off screen and then removes itself. When the
 * queue runs out, start runs again after ten seconds, which triggers a fresh load. stop clears the
 * running flag, cancels the job and clears every tracked view.
 */
package com.lorsalin.video.common

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.databinding.ItemBarrageBinding
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitBody
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.Barrage

object BarrageHelper {
    private var job: Job? = null
    private val barrages = mutableListOf<Barrage>()
    private val views = mutableListOf<View>()

    private var loading = false

    private var isRunning = false
        private set


    private fun loadBarrages(callback: (() -> Unit)?) {
        // Keeps a second request from starting while one is still in flight.
        if (loading) return
        loading = true
        MainScope().launch {
            val list = apiService().barrages().awaitBody()
            loading = false
            (list?.filter { it.time != 0L } ?: emptyList()).let {
                if (it.isNotEmpty()) {
                    barrages.addAll(it.shuffled())
                    Log.e("barrage", "size = ${barrages.size}")
                    // If stop ran during the fetch, the entries stay queued for the next start.
                    if (isRunning) callback?.invoke()
                } else if (isRunning) {
                    Log.e("barrage", "no useful data, load after 10s")
                    // When no usable data comes back, it retries every ten seconds, but only while
                    // running.
                    delay(10 * 1000)
                    loadBarrages(callback)
                }
            }
        }
    }

    private fun addBarrageView(layout: ConstraintLayout, barrage: Barrage) {
        val binding = ItemBarrageBinding.inflate(LayoutInflater.from(layout.context))
        binding.content.text =
            App.instance.getString(
                R.string.s_play_barrage,
                barrage.name ?: "",
                formatTime(barrage.time)
            )
        val view = binding.root
        view.visibility = View.GONE
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        // Gives a bias between 0.22 and 0.35, so each row lands at a random height in the
        // upper-middle band.
        params.verticalBias = (22..35).random(Random) / 100f
        layout.addView(view, params)
        binding.avatar.loadImage(barrage.avatar ?: "", R.drawable.ic_default_avatar)
        layout.post {
            val screenWidth = App.instance.resources.displayMetrics.widthPixels
            view.translationX = screenWidth / 2f
            // The view starts half a screen right of its end-anchored spot and slides 3.5 screen
            // widths left. On a 1080px screen that is from +540 to -2700 over 12 seconds.
            view.animate().translationX(-2.5f * screenWidth)
                .setDuration(12 * 1000)
                .withStartAction { view.visibility = View.VISIBLE }
                .setInterpolator(LinearInterpolator())
                .withEndAction {
                    layout.removeView(view)
                    views.remove(view)
                }.start()
        }
        // Tracked so that stop or a restart can remove the view before its animation ends.
        views.add(view)
    }

    fun start(scope: LifecycleCoroutineScope, parent: ConstraintLayout) {
        isRunning = true
        val callback: () -> Unit = {
            job?.cancel()
            views.forEach { clearView(it) }
            views.clear()
            job = scope.launchWhenResumed {
                // The repeat count is fixed at the queue size when the loop starts.
                repeat(barrages.size) {
                    if (barrages.isNotEmpty()) {
                        val barrage = barrages.removeAt(0)
                        addBarrageView(parent, barrage)
                    }
                    delay(5 * 1000)
                }
                // By this point the queue is empty, so calling start again reloads from the API.
                if (isRunning) {
                    delay(10 * 1000)
                    start(scope, parent)
                }
            }
        }
        if (barrages.isEmpty()) loadBarrages(callback) else callback.invoke()
    }

    fun stop() {
        isRunning = false
        job?.cancel()
        views.forEach { clearView(it) }
        views.clear()
    }
}
