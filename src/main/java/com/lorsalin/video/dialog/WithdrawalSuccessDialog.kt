/*
 * A withdrawal success card. The amount goes through formatAmount after a ¥ sign, and the button
 * only dismisses.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.common.formatAmount

/** A cash withdrawal that went through; [amount] is in fen. */
class WithdrawalSuccessDialog(context: Context, amount: Long) : CardDialog(context) {

    init {
        b.title.put("提现成功")
        b.value.put("¥${amount.formatAmount()}")
        b.content.put("提现申请已提交，请留意到账通知")
        b.positive.put("我知道了")
    }
}
