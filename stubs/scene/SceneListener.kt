// Stands in for the maker's scene-ad SDK listener (scene.SceneListener). Plain stand-in: the app answers settings.
package scene

import com.ss.sdk.entity.SceneType

interface SceneListener {
    fun getInterSid(): String
    fun getFullscreenVideoSid(): String
    fun getNativeSid(): String
    fun getAdLimit(): Int
    fun isAdEnabled(): Boolean
    fun isTestMode(): Boolean
    fun onEvent(event: String)
    fun isSidWhitelisted(sid: String?): Boolean
    fun isSceneEnabled(sceneType: SceneType?): Boolean
    fun release()
    fun getTag(): String?
}
