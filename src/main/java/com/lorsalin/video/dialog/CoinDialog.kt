/*
 * A reward card with no close mark. Its right button keeps CardDialog's default action and only
 * dismisses.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.common.coinToYuan

/** Coins the user has been given (the new-user check, an invite reward). */
class CoinDialog(context: Context, coin: Long) : CardDialog(context) {

    init {
        b.title.put("恭喜获得金币")
        b.value.put("+$coin")
        b.content.put("约${coinToYuan(coin)}元，已存入您的账户")
        b.positive.put("开心收下")
    }
}
