/*
 * Inflates the balance bar and binds two UserManager LiveData values to its texts, only between
 * attach and detach.
 */
package com.lorsalin.video.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import com.lorsalin.video.databinding.ViewBalanceBinding
import com.lorsalin.video.ui.viewmodel.UserManager

/**
 * The balance bar: cash (fen, shown in yuan) and coins, kept in step with UserManager while the
 * view is attached; a back button that leaves the screen.
 */
class BalanceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val binding = ViewBalanceBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Held in fields so detach removes the same instances attach added.
     */
    private val redObserver = Observer<Long?> {
        // Fen to yuan: 12345 shows "123.45元"; null counts as 0.
        binding.redAmount.text = String.format("%.2f元", (it ?: 0L) / 100.0)
    }
    private val coinObserver = Observer<Long?> {
        binding.coinAmount.text = "${it ?: 0L}金币"
    }

    init {
        // Only an Activity context can go back; with any other context the tap does nothing.
        binding.back.setOnClickListener { (context as? Activity)?.onBackPressed() }
    }

    fun setBackVisibility(visibility: Int) {
        binding.back.visibility = visibility
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // observeForever ignores lifecycles, so the removal on detach is what lets this view go; a
        // value already set is delivered at once.
        UserManager.redBagLiveData.observeForever(redObserver)
        UserManager.coinLiveData.observeForever(coinObserver)
    }

    override fun onDetachedFromWindow() {
        UserManager.redBagLiveData.removeObserver(redObserver)
        UserManager.coinLiveData.removeObserver(coinObserver)
        super.onDetachedFromWindow()
    }
}
