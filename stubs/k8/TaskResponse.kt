// Stands in for the maker's task-centre answer (k8.TaskResponse). Working replacement: parsed from the backend
// replacement's JSON (task centre and the app's remoteTask; stubs/server).
package k8

import coinsdk.SdkHttp
import model.SignInfo
import org.json.JSONObject
import reward.CashRewardResponse

class TaskResponse(
    val userInfo: Balance? = null,
    val taskList: TaskList? = null,
    val rewardCount: Int = 0,
    val signInfo: SignInfo? = null,
) {
    class Balance(val balance: Long = 0)

    class TaskList(val tasks: List<Task>? = null)

    class Task(
        val id: Long = 0,
        val taskCode: String = "",
        val title: String = "",
        val desc: String = "",
        val state: Int = 0,
        val progress: Long = 0,
        val limit: Long = 0,
        val rate: Double = 0.0,
        val displayType: Int = 0,
        val serverTime: Long = 0,
        val hidden: Boolean = false,
        val rewardList: List<CashRewardResponse.RewardItem>? = null,
    )

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): TaskResponse = SdkHttp.gson.fromJson(json.toString(), TaskResponse::class.java)
    }
}
