// Stands in for the maker's ad SDK settings (adsdk.AdSdkConfig). Plain stand-in: holds the settings AdSdk logs.
package adsdk

import android.app.Application

class AdSdkConfig private constructor(
    internal val appName: String,
    internal val appId: String,
    internal val channel: String,
    internal val adCloudEnabled: Boolean,
    internal val flags: String,
) {
    class Builder(private val application: Application) {
        private var appName = ""
        private var appId = ""
        private var channel = ""
        private var logEnabled = false
        private var testMode = false
        private var debug = false
        private var adCloudEnabled = false

        fun setAppName(appName: String) = apply { this.appName = appName }
        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setChannel(channel: String) = apply { this.channel = channel }
        fun setLogEnabled(logEnabled: Boolean) = apply { this.logEnabled = logEnabled }
        fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun setAdCloudEnabled(adCloudEnabled: Boolean) = apply { this.adCloudEnabled = adCloudEnabled }

        fun build() = AdSdkConfig(appName.ifEmpty { application.packageName }, appId, channel, adCloudEnabled,
            "log=$logEnabled test=$testMode debug=$debug")
    }
}
