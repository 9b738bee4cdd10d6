// Stands in for the maker's short-video content SDK (com.bytedance.sdk.dp.DPSdk). Plain stand-in: init checks the
// config asset and reports the result; factory() makes the video-feed widget.
package com.bytedance.sdk.dp

import android.app.Application

object DPSdk {
    private var initialized = false

    @JvmStatic
    fun init(application: Application, configAssetName: String, config: DPSdkConfig) {
        initialized = runCatching { application.assets.open(configAssetName).close() }.isSuccess
        config.initListener?.invoke(initialized)
    }

    @JvmStatic
    fun factory(): IDPWidgetFactory = object : IDPWidgetFactory {
        override fun createDraw(params: DPWidgetDrawParams): IDPWidget = DPDrawWidget(params)
    }
}
