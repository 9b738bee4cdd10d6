/*
 * Second privacy step: a card that cannot be cancelled and that closes before telling the caller
 * to reopen the terms or to quit.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.R

/** Shown after a decline: true reads the terms again, false leaves the app. */
class PrivacyStep2Dialog(context: Context, callback: (isImmediate: Boolean) -> Unit) :
    CardDialog(context) {

    init {
        // As in step 1, the back button cannot close it.
        setCancelable(false)
        b.title.put("温馨提示")
        b.content.put(context.getString(R.string.privacy_step2_content))
        b.negative.put("退出应用") {
            dismiss()
            callback(false)
        }
        b.positive.put("再次查看") {
            dismiss()
            callback(true)
        }
    }
}
