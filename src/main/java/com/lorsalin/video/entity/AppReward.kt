/*
 * A reward value object. It is Serializable, so it can go into an Intent or a Bundle, and
 * fromResult copies a CoinReward's cash and coin.
 */
package com.lorsalin.video.entity

import com.lorsalin.video.net.CoinReward
import java.io.Serializable

/** A reward received: cash (red bag, in fen) and coins. */
data class AppReward(var cash: Long = 0L, var coin: Long = 0L) : Serializable {
    companion object {
        fun fromResult(result: CoinReward) = AppReward(result.cash, result.coin)
    }
}
