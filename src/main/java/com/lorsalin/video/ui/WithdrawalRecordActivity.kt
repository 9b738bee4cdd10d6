/*
 * Loads the user's withdrawal records once, in a coroutine tied to the activity's lifecycle, and
 * lists them with a private adapter. The adapter is attached only after the request returns, so
 * the list stays empty until then. Each row formats a timestamp, an amount held in fen and a
 * numeric status.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.databinding.ActivityWithdrawalRecordBinding
import com.lorsalin.video.databinding.ItemWithdrawalRecordBinding
import com.lorsalin.video.net.WithdrawalRecord
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitBody
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's withdrawal records from the backend, newest first; a failed load shows the empty text. */
class WithdrawalRecordActivity : BaseActivity() {

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, WithdrawalRecordActivity::class.java))
    }

    private val mBinding by lazy { ActivityWithdrawalRecordBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.bar.title.text = "提现记录"
        mBinding.bar.back.setOnClickListener { finish() }
        mBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        // lifecycleScope cancels the request if the activity is destroyed first, so the views
        // below are not touched after that.
        lifecycleScope.launch {
            // A null body becomes an empty list here, which shows the empty text.
            val list = apiService().getWithdrawalRecords().awaitBody().orEmpty()
            mBinding.empty.isVisible = list.isEmpty()
            mBinding.recyclerView.adapter = RecordAdapter(list)
        }
    }

    private class RecordAdapter(private val data: List<WithdrawalRecord>) :
        RecyclerView.Adapter<BaseViewHolderWithBinding<ItemWithdrawalRecordBinding>>() {
        /**
         * One formatter per adapter, used only from onBindViewHolder.
         */
        private val mFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

        override fun getItemCount() = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolderWithBinding(
            ItemWithdrawalRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemWithdrawalRecordBinding>, position: Int) {
            val record = data[position]
            holder.binding.run {
                title.text = record.title
                // record.time is taken as epoch milliseconds, as Date expects.
                time.text = mFormat.format(Date(record.time))
                // Fen to yuan with two decimals: 1234 becomes "12.34元"; the fixed locale keeps the
                // decimal point a dot.
                amount.text = String.format(Locale.CHINA, "%.2f元", record.amount / 100.0)
                // Statuses 0 and 1 have their own labels; any other value gets the failure label.
                status.text = when (record.status) {
                    0 -> "审核中"
                    1 -> "已到账"
                    else -> "提现失败"
                }
            }
        }
    }
}
