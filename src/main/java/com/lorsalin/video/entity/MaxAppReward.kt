package com.lorsalin.video.entity

/**
 * The server's reward offer for a reward dialog: the red-bag amount of the full reward, the amount
 * of the red-bag-only choice and the coin amount. A null field lets the caller draw its own.
 */
class MaxAppReward(
    val redAmount: Long? = null,
    val onlyRedAmount: Long? = null,
    val coinAmount: Long? = null
)
