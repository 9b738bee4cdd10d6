// Stands in for the maker's content SDK settings (com.bytedance.sdk.dp.DPSdkConfig). Plain stand-in: keeps the
// init listener DPSdk answers.
package com.bytedance.sdk.dp

class DPSdkConfig private constructor(internal val initListener: ((Boolean) -> Unit)?) {
    class Builder {
        private var debug = false
        private var needInitAppLog = false
        private var preloadDraw = false
        private var initListener: ((Boolean) -> Unit)? = null

        fun debug(debug: Boolean) = apply { this.debug = debug }
        fun needInitAppLog(need: Boolean) = apply { needInitAppLog = need }
        fun preloadDraw(preload: Boolean) = apply { preloadDraw = preload }
        fun initListener(listener: (Boolean) -> Unit) = apply { initListener = listener }
        fun build() = DPSdkConfig(initListener)
    }
}
