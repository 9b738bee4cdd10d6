/*
 * An invite-code dialog on CardDialog, with a single text input that the right button checks.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.common.showToast

/** Asks for a friend's invite code; a non-blank code goes to [onCode] (trimmed) and closes. */
class BindCodeDialog(context: Context, onCode: (code: String) -> Unit) : CardDialog(context) {

    init {
        b.close.put("✕")
        b.title.put("填写邀请码")
        b.content.put("填写好友的邀请码，领取新人奖励")
        b.input.put("")
        b.input.hint = "请输入邀请码"
        b.positive.put("确定") {
            val code = b.input.text.toString().trim()
            // Input of only whitespace trims to empty, which shows a toast and keeps the dialog
            // open.
            if (code.isEmpty()) {
                showToast("请输入邀请码")
            } else {
                // Closing comes first, so onCode runs with the dialog already dismissed.
                dismiss()
                onCode(code)
            }
        }
    }
}
