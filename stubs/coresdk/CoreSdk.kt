// Stands in for the maker's core SDK (coresdk.CoreSdk). Working replacement: account user id from the coin SDK,
// device ids kept for this install, account state pushed to the user-info listener whenever the account is read.
package coresdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import coinbean.UserDetail
import coinsdk.CoinApi
import device.DeviceInfo
import user.UserInfo
import java.util.UUID

class CoreSdk private constructor() {
    private var application: Application? = null
    private var config: CoreSdkConfig? = null
    private var oaid: String? = null
    private var deviceInfoListener: ((DeviceInfo) -> Unit)? = null

    fun init(application: Application, config: CoreSdkConfig) {
        this.application = application
        this.config = config
        Log.i("CoreSdk", "init ${config.product}/${config.channel} debug=${config.debug} key=${config.publicKey.length}")
    }

    /** The device's advertising id; once known, the device info is made and handed out. */
    fun setOaid(oaid: String) {
        this.oaid = oaid
        deliverDeviceInfo()
    }

    /** Id of the logged-in account, "" while logged out. */
    fun getUserId(): String = CoinApi.getInstance().userId

    fun setDeviceInfoListener(listener: (DeviceInfo) -> Unit) {
        deviceInfoListener = listener
        deliverDeviceInfo()
    }

    /** Called by the coin SDK each time it reads the account. */
    internal fun onAccount(user: UserDetail) {
        config?.userInfoListener?.invoke(UserInfo(user.forbidden, user.restricted))
    }

    private fun deliverDeviceInfo() {
        val app = application ?: return
        val id = oaid ?: return
        val listener = deviceInfoListener ?: return
        val prefs = app.getSharedPreferences("core_sdk", Context.MODE_PRIVATE)
        val smDid = prefs.getString("sm_did", null)
            ?: ("SM" + UUID.nameUUIDFromBytes((id + app.packageName).toByteArray()).toString().replace("-", ""))
        val atUuid = prefs.getString("at_uuid", null) ?: UUID.randomUUID().toString()
        prefs.edit().putString("sm_did", smDid).putString("at_uuid", atUuid).apply()
        Handler(Looper.getMainLooper()).post { listener(DeviceInfo(smDid, atUuid)) }
    }

    companion object {
        private val instance = CoreSdk()

        @JvmStatic
        fun getInstance(): CoreSdk = instance
    }
}
