/*
 * A success card for newcomer withdrawals. Its button does not close the dialog by itself but
 * hands it to onMore.
 */
package com.lorsalin.video.dialog

import android.content.Context

/**
 * A newcomer withdrawal that went through to WeChat (channel 0) or Alipay (1); the button hands the
 * dialog to [onMore], which offers another ad and closes it.
 */
class NewcomerWithdrawalDialog(
    context: Context,
    channel: Int,
    onMore: (NewcomerWithdrawalDialog) -> Unit
) : CardDialog(context) {

    init {
        b.close.put("✕")
        b.title.put("提现成功")
        // Any channel other than 1 shows the WeChat text.
        b.content.put("新人提现已到账${if (channel == 1) "支付宝" else "微信"}，看视频还能继续赚金币")
        b.positive.put("继续赚金币") { onMore(this) }
    }
}
