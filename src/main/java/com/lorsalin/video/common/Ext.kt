/*
 * Collects top-level helpers used across the app: money and unit formatting, view visibility and
 * animations, click debouncing, toasts, work gated on a resumed screen, the balance fly-in effect,
 * relative time text and the coin reward request. Many of them read App.instance, so the
 * application must be created first. The money helpers take cash in fen and count 10000 coins to
 * the yuan.
 */
package com.lorsalin.video.common

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.bumptech.glide.Glide
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.getMainHandler
import com.lorsalin.video.net.CoinReward
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.view.BalanceView
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

// ---- money: cash is kept in fen, 10000 coins are worth 1 yuan

/** Fen as yuan text without trailing zeros: 30 → "0.3", 5000 → "50", 1234 → "12.34". */
fun Long.formatAmount(): String = BigDecimal.valueOf(this).movePointLeft(2).stripTrailingZeros().toPlainString()

/** Coins as yuan with two decimals: 3500 → "0.35". */
fun coinToYuan(coin: Long): String = BigDecimal.valueOf(coin).movePointLeft(4).setScale(2, RoundingMode.HALF_UP).toPlainString()

/** At most two decimals, no trailing zeros: 33.333 → "33.33", 50.0 → "50". */
fun Number.format(): String =
    BigDecimal.valueOf(toDouble()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

// ---- sizes

/** dp to px. */
fun dp(value: Float): Float = value * App.instance.resources.displayMetrics.density

/** px to dp. */
fun Int.toDp(): Float = this / App.instance.resources.displayMetrics.density

// ---- views

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE rather than INVISIBLE, so the view also stops taking layout space.
    visibility = View.GONE
}

/** Takes the view out of its parent. */
fun View.remove() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Stops the view's animation and takes it out of its parent. */
fun clearView(view: View) {
    // Cancels both property animations and older view animations before removing the view.
    view.animate().cancel()
    view.clearAnimation()
    view.remove()
}

/** Loads an image URL (avatars), showing [placeholder] while loading, on error and for an empty URL. */
fun ImageView.loadImage(url: String, @DrawableRes placeholder: Int = R.drawable.ic_default_avatar) {
    // An empty URL becomes null, so Glide shows the fallback without trying a load; every image is
    // cropped to a circle.
    Glide.with(this).load(url.ifEmpty { null }).placeholder(placeholder).error(placeholder).fallback(placeholder)
        .circleCrop().into(this)
}

/** Runs [animator] while the view is attached to a window. */
private fun View.loopWhileAttached(animator: Animator) {
    // The animator restarts on each reattach and is cancelled on detach, so a removed view stops
    // animating.
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = animator.start()
        override fun onViewDetachedFromWindow(v: View) = animator.cancel()
    })
    // A view that is already attached gets no attach callback, so the animator starts here.
    if (isAttachedToWindow) animator.start()
}

/** A slow, endless "breathing" scale on a call-to-action button. */
fun View.startBreathing() = loopWhileAttached(
    ObjectAnimator.ofPropertyValuesHolder(
        this, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f)
    ).apply {
        // With 700 ms each way and REVERSE, one grow-and-shrink cycle takes 1.4 s.
        duration = 700
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    })

/** A guide image (pointing hand): keeps its aspect ratio and taps up and down. */
fun ImageView.prepareGuideView() {
    adjustViewBounds = true
    scaleType = ImageView.ScaleType.FIT_CENTER
    // Moves down 8 dp and back up, each half taking 500 ms.
    loopWhileAttached(ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, dp(8f)).apply {
        duration = 500
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    })
}

/**
 * Weak keys let views be collected, and their entries go with them.
 */
private val lastClicks = WeakHashMap<View, Long>()

/** True for a second click on the same view within 800 ms. */
fun View.isFastClick(): Boolean {
    val now = SystemClock.elapsedRealtime()
    // put returns the previous time, so a view's first click has none and is never fast.
    val last = lastClicks.put(this, now) ?: return false
    // Clicks at 1000 and 1500 ms are 500 apart and count as fast; every call records its time, so
    // taps every 700 ms keep counting as fast.
    return now - last < 800
}

// ---- messages and dialogs

fun showToast(@StringRes res: Int, gravity: Int = 0) = showToast(App.instance.getString(res), gravity)

/** A short toast from any thread; [gravity] 0 keeps the system position. */
fun showToast(text: String, gravity: Int = 0) {
    val show = Runnable {
        Toast.makeText(App.instance, text, Toast.LENGTH_SHORT).apply { if (gravity != 0) setGravity(gravity, 0, 0) }.show()
    }
    // A toast needs a looper thread, so off the main thread the work is posted to the main
    // handler.
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else getMainHandler().post(show)
}

/** Runs [block] once this context's activity (or else the top activity) is resumed, e.g. to show a dialog. */
fun Context.runAfterActivityResume(block: (FragmentActivity) -> Unit) {
    // Falls back to the top activity when this context isn't a FragmentActivity; nothing happens
    // if neither is one or the activity is finishing.
    val activity = this as? FragmentActivity ?: ActivityCollector.topActivity() as? FragmentActivity ?: return
    if (activity.isFinishing) return
    // withResumed waits for RESUMED before running the block; if the activity is destroyed first,
    // the scope is cancelled and the block never runs.
    activity.lifecycleScope.launch { activity.withResumed { block(activity) } }
}

/** Flies "+cash" and "+coin" labels from the screen centre into the balance bar's red-bag and coin fields. */
fun showBalance(activity: Activity, coin: Long, cash: Long, balance: BalanceView) {
    // Labels go on the decor view, so they can travel across the whole window.
    val root = activity.window.decorView as? ViewGroup ?: return
    // Amounts of zero or less are skipped: coin 0 with cash 50 flies only "+0.5元".
    listOf(
        Triple(cash, "+${cash.formatAmount()}元", balance.binding.redLayout),
        Triple(coin, "+${coin}金币", balance.binding.coinLayout)
    ).filter { it.first > 0 }.forEach { (_, text, target) ->
        val label = TextView(activity).apply {
            this.text = text
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#FFD890"))
        }
        root.addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // Starts at the root's centre; before the root is laid out its width and height are 0.
        label.x = root.width / 2f
        label.y = root.height / 2f
        // Window coordinates of the target, which match decor-view positions because the decor
        // fills the window.
        val to = IntArray(2).also { target.getLocationInWindow(it) }
        // Moves and fades to 40% over 800 ms, then removes the label and pulses the target to 120%
        // and back in 150 ms steps.
        label.animate().x(to[0].toFloat()).y(to[1].toFloat()).alpha(0.4f).setDuration(800).withEndAction {
            label.remove()
            target.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150)
                .withEndAction { target.animate().scaleX(1f).scaleY(1f).setDuration(150) }
        }.start()
    }
}

// ---- texts

/** A barrage time: "刚刚", "N分钟前", "N小时前", then the date. */
fun formatTime(time: Long): String {
    // Future times are clamped to 0 and shown as 刚刚.
    val diff = (System.currentTimeMillis() - time).coerceAtLeast(0)
    return when {
        diff < 60_000 -> "刚刚"
        // Minutes are truncated, so 150,000 ms shows 2分钟前.
        diff < 3_600_000 -> "${diff / 60_000}分钟前"
        // 5,400,000 ms shows 1小时前; from 24 hours on, the month, day and time are shown.
        diff < 86_400_000 -> "${diff / 3_600_000}小时前"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(time))
    }
}

// ---- rewards

/** Claims the coin reward of a watched ad; [request] is one of the SDK reward requests, sent as JSON. Null when it failed. */
suspend fun requestReward(request: Any): CoinReward? = apiService().coinReward(toJsonBody(request)).awaitData()
