// Stands in for the maker's scene-ad SDK (scene.SceneSdk). Plain stand-in: keeps the listener and logs its settings.
package scene

import android.app.Application
import android.util.Log

class SceneSdk private constructor() {
    private var listener: SceneListener? = null

    fun init(application: Application, listener: SceneListener) {
        this.listener = listener
        Log.i("SceneSdk", "init ${application.packageName} ads=${listener.isAdEnabled()} limit=${listener.getAdLimit()}")
    }

    companion object {
        private val instance = SceneSdk()

        @JvmStatic
        fun getInstance(): SceneSdk = instance
    }
}
