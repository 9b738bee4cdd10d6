// Stands in for the maker's core SDK settings (coresdk.CoreSdkConfig). Working replacement: holds the settings and
// the user-info listener CoreSdk feeds from the account.
package coresdk

import user.UserInfo

class CoreSdkConfig private constructor(
    internal val product: String,
    internal val channel: String,
    internal val debug: Boolean,
    internal val publicKey: String,
    internal val userInfoListener: ((UserInfo) -> Unit)?,
) {
    class Builder {
        private var product = ""
        private var channel = ""
        private var debug = false
        private var publicKey = ""
        private var userInfoListener: ((UserInfo) -> Unit)? = null

        fun setProduct(product: String) = apply { this.product = product }
        fun setChannel(channel: String) = apply { this.channel = channel }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun setPublicKey(publicKey: String) = apply { this.publicKey = publicKey }
        fun setUserInfoListener(listener: (UserInfo) -> Unit) = apply { userInfoListener = listener }
        fun build() = CoreSdkConfig(product, channel, debug, publicKey, userInfoListener)
    }
}
