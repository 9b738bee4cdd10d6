/*
 * Turns balance updates into income events for the report SDK, sending only positive differences
 * from the previous value.
 */
package com.lorsalin.video.common

import com.`fun`.report.sdk.FunReportSdk

/** Reports balance increases (income) to the report SDK in yuan; the first value seen is the baseline. */
object CoinReporter {
    private var lastRedBag: Long? = null
    private var lastCoin: Long? = null

    fun onRedBagChanged(value: Long) {
        // Red-bag balances are in fen, so going from 150 to 250 reports 1.0 yuan; a drop or the
        // first value reports nothing.
        lastRedBag?.takeIf { value > it }?.let { income("red_bag_income", (value - it) / 100.0) }
        lastRedBag = value
    }

    fun onCoinChanged(value: Long) {
        // Coins are divided by 10000, so going from 3000 to 8000 reports 0.5 yuan.
        lastCoin?.takeIf { value > it }?.let { income("coin_income", (value - it) / 10000.0) }
        lastCoin = value
    }

    private fun income(event: String, yuan: Double) =
        FunReportSdk.b().k(event, yuan, FunReportSdk.PaymentCurrency.CNY)
}
