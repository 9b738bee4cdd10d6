// Stands in for the maker's report SDK settings (report.ReportConfig). Plain stand-in: holds the settings that
// FunReportSdk logs and the ready listener it calls.
package report

import android.app.Application

class ReportConfig private constructor(
    internal val channel: String,
    internal val userId: String,
    internal val productId: Int,
    internal val autoReport: Boolean,
    internal val hasChannelInfo: Boolean,
    internal val listener: ReportListener?,
    internal val debug: Boolean,
) {
    class Builder(private val context: Application) {
        private var channel = ""
        private var userId = ""
        private var productId = 0
        private var autoReport = false
        private var hasChannelInfo = false
        private var listener: ReportListener? = null
        private var debug = false

        fun setChannel(channel: String) = apply { this.channel = channel }
        fun setUserId(userId: String) = apply { this.userId = userId }
        fun setProductId(productId: Int) = apply { this.productId = productId }
        fun setAutoReport(autoReport: Boolean) = apply { this.autoReport = autoReport }
        fun setHasChannelInfo(hasChannelInfo: Boolean) = apply { this.hasChannelInfo = hasChannelInfo }
        fun setListener(listener: ReportListener) = apply { this.listener = listener }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }

        /** A missing channel is reported as the package name. */
        fun build() = ReportConfig(channel.ifEmpty { context.packageName }, userId, productId, autoReport,
            hasChannelInfo, listener, debug)
    }
}
