// Stands in for the maker's promotion SDK (promotion.PromotionSdk). Plain stand-in: keeps the listener and logs it.
package promotion

import android.app.Application
import android.util.Log

class PromotionSdk private constructor() {
    private var listener: PromotionListener? = null

    fun init(application: Application, listener: PromotionListener) {
        this.listener = listener
        Log.i("PromotionSdk", "init ${application.packageName} ${listener.getChannelName()} on=${listener.isPromotionEnabled()}")
    }

    companion object {
        private val instance = PromotionSdk()

        @JvmStatic
        fun getInstance(): PromotionSdk = instance
    }
}
