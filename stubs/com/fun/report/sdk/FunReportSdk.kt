// Stands in for the maker's attribution/report SDK (com.fun.report.sdk.FunReportSdk, obfuscated members kept).
// Plain stand-in: keeps the config and user id and logs every report.
package com.`fun`.report.sdk

import android.app.Application
import android.util.Log
import report.ReportConfig

class FunReportSdk private constructor() {
    enum class PaymentCurrency { CNY }

    private var config: ReportConfig? = null
    private var userId = ""

    /** Starts the SDK; with auto report on, the listener hears that reporting is ready. */
    fun d(application: Application, config: ReportConfig) {
        this.config = config
        userId = config.userId
        Log.i(TAG, "init ${application.packageName} channel=${config.channel} (info ${config.hasChannelInfo}) product=${config.productId} debug=${config.debug}")
        if (config.autoReport) config.listener?.onReportReady()
    }

    /** Sets the user the next reports belong to ("" after logout). */
    fun m(userId: String?) {
        this.userId = userId ?: ""
        Log.i(TAG, "user ${this.userId}")
    }

    /** Reports a payment-like event with an amount. */
    fun k(event: String, amount: Double, currency: PaymentCurrency) {
        Log.i(TAG, "pay $event $amount $currency user=$userId")
    }

    /** Reports that the app came to the foreground. */
    fun l() {
        Log.i(TAG, "resume user=$userId")
    }

    /** Reports an active day of the user. */
    fun a() {
        Log.i(TAG, "active user=$userId channel=${config?.channel}")
    }

    companion object {
        private const val TAG = "FunReport"
        private val instance by lazy { FunReportSdk() }

        @JvmStatic
        fun b(): FunReportSdk = instance
    }
}
