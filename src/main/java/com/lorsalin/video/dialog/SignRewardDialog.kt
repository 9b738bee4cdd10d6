/*
 * A sign-in reward card. A null desc hides the value line, and the day is shown as given.
 */
package com.lorsalin.video.dialog

import android.content.Context

/** The reward of a day just signed in; [desc] says what was given. */
class SignRewardDialog(context: Context, day: Int, desc: String?) : CardDialog(context) {

    init {
        b.title.put("签到成功")
        b.value.put(desc)
        b.content.put("第${day}天签到奖励已发放")
        b.positive.put("好的")
    }
}
