/*
 * A coin balance card whose right button closes the dialog before calling onWithdraw.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.common.coinToYuan

/** The user's coins and their yuan value; the button closes it and runs [onWithdraw]. */
class CashDialog(context: Context, coin: Long, onWithdraw: () -> Unit) : CardDialog(context) {

    init {
        b.close.put("✕")
        b.title.put("我的金币")
        // The coin count is shown as it is; only the text line converts it to yuan.
        b.value.put("$coin")
        b.content.put("约${coinToYuan(coin)}元，可提现到微信")
        b.positive.put("去提现") {
            dismiss()
            onWithdraw()
        }
    }
}
