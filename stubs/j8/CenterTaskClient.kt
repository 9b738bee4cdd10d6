// Stands in for the maker's task-centre SDK client (j8.CenterTaskClient). Working replacement: reads the task
// centre (coin balance, tasks, reward count) from the backend replacement (stubs/server).
package j8

import coinsdk.SdkHttp
import k8.TaskResponse
import l8.CenterTaskListener
import m8.ApiError
import org.json.JSONObject

class CenterTaskClient private constructor() {
    fun requestTask(listener: CenterTaskListener<TaskResponse>) {
        SdkHttp.call("sdk/task", null) { data, failure ->
            val response = data?.takeIf { it.isJsonObject }
                ?.let { runCatching { TaskResponse.fromJson(JSONObject(it.toString())) }.getOrNull() }
            if (response != null) {
                listener.onSuccess(response)
            } else {
                failure?.msg?.let { listener.onMessage(it) }
                listener.onError(ApiError(failure?.code ?: -1, failure?.msg))
            }
        }
    }

    companion object {
        private val instance by lazy { CenterTaskClient() }

        @JvmStatic
        fun instance(): CenterTaskClient = instance
    }
}
