// Stands in for the maker's floating-window library (floatwindow.BaseFloatView). Working replacement: a draggable
// window over the host activity that sits on the screen edge (with the edge margin), starts at getDefaultY(),
// appears on resume() (onShow) and goes on pause() (onDismiss), and reports its moves to a LayoutParamsCallback.
package floatwindow

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

abstract class BaseFloatView(context: Context) {
    protected val mContext: Context = context
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val root = DragLayout(context)
    private val params = WindowManager.LayoutParams().apply {
        type = WindowManager.LayoutParams.TYPE_APPLICATION
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        format = PixelFormat.TRANSLUCENT
        gravity = Gravity.TOP or Gravity.START
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
    }
    private var edgeMargin = 0
    private var callback: LayoutParamsCallback? = null
    private var showing = false
    private var placed = false
    private var onLeft = false

    /** Told whenever the user moves the window (not on updateLayout). */
    abstract class LayoutParamsCallback {
        internal var view: BaseFloatView? = null

        abstract fun onLayoutParamsChanged(params: WindowManager.LayoutParams)

        /** Binds this callback to [view]; it only hears that view's moves. */
        fun attach(view: BaseFloatView) {
            this.view = view
        }
    }

    fun setContentView(view: View) {
        root.removeAllViews()
        root.addView(view)
    }

    fun setEdgeMargin(px: Int) {
        edgeMargin = px
    }

    fun setLayoutParamsCallback(cb: LayoutParamsCallback) {
        callback = cb
    }

    /** The y of the window's first appearance. */
    abstract fun getDefaultY(): Int

    abstract fun onShow()

    abstract fun onDismiss()

    /** Shows the window again (first time at getDefaultY() on the right edge). */
    fun resume() {
        if (showing) return
        if (!placed) {
            params.y = getDefaultY()
            placed = true
        }
        snapToEdge()
        windowManager.addView(root, params)
        showing = true
        onShow()
    }

    /** Takes the window away while the host is paused. */
    fun pause() {
        if (!showing) return
        showing = false
        windowManager.removeViewImmediate(root)
        onDismiss()
    }

    /** Applies a changed content size, keeping the window on its edge. */
    fun updateLayout() {
        if (!showing) return
        snapToEdge()
        windowManager.updateViewLayout(root, params)
    }

    private fun screenWidth() = mContext.resources.displayMetrics.widthPixels

    private fun snapToEdge() {
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        params.x = if (onLeft) edgeMargin else screenWidth() - root.measuredWidth - edgeMargin
        val maxY = mContext.resources.displayMetrics.heightPixels - root.measuredHeight - edgeMargin
        params.y = params.y.coerceIn(edgeMargin, maxOf(edgeMargin, maxY))
    }

    private fun moved() {
        callback?.takeIf { it.view === this }?.onLayoutParamsChanged(params)
    }

    /** Lets taps reach the content and turns drags into window moves. */
    private inner class DragLayout(context: Context) : FrameLayout(context) {
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    startX = params.x
                    startY = params.y
                }
                MotionEvent.ACTION_MOVE -> return abs(ev.rawX - downX) > slop || abs(ev.rawY - downY) > slop
            }
            return false
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (ev.rawX - downX).toInt()
                    params.y = startY + (ev.rawY - downY).toInt()
                    windowManager.updateViewLayout(this, params)
                    moved()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onLeft = params.x + width / 2 < screenWidth() / 2
                    updateLayout()
                    moved()
                }
            }
            return true
        }
    }
}
