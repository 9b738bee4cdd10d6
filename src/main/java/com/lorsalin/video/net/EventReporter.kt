/*
 * Sends events to two SDKs. The Long and Double overloads convert to yuan with floating division,
 * so 25000 coins report 2.5 and an ecpm of 12 reports 0.012.
 */
package com.lorsalin.video.net

import analytics.Analytics
import com.`fun`.report.sdk.FunReportSdk

/** App events to the analytics SDK; money-like values (rewards, ad revenue) to the report SDK in yuan. */
object EventReporter {
    fun report(event: String) = Analytics.onEvent(event)

    fun reportWithParams(event: String, params: Map<String, String>) = Analytics.onEvent(event, params)

    /** A coin reward, worth coin / 10000 yuan. */
    fun report(coin: Long) = FunReportSdk.b().k("reward_coin", coin / 10000.0, FunReportSdk.PaymentCurrency.CNY)

    /** One shown ad earns ecpm / 1000 yuan. */
    fun reportEcpm(ecpm: Double) = FunReportSdk.b().k("ad_ecpm", ecpm / 1000.0, FunReportSdk.PaymentCurrency.CNY)
}
