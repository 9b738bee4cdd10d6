/*
 * First privacy step: a card that cannot be cancelled, whose two buttons both close it before
 * reporting the choice.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.view.Gravity
import com.lorsalin.video.R

/** The privacy terms; the callback gets true for agree, false for decline. Back cannot skip it. */
class PrivacyStep1Dialog(context: Context, callback: (isAgreed: Boolean) -> Unit) :
    CardDialog(context) {

    init {
        // Back presses and touches outside do not close it, so only the two buttons end the
        // dialog.
        setCancelable(false)
        b.title.put("用户协议与隐私政策")
        b.content.put(context.getString(R.string.privacy_step1_content))
        b.content.gravity = Gravity.START
        b.negative.put("不同意") {
            dismiss()
            callback(false)
        }
        b.positive.put("同意并继续") {
            dismiss()
            callback(true)
        }
    }
}
