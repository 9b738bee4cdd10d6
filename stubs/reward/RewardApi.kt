// Stands in for the maker's reward request model (reward.RewardApi.Request). Working replacement: the body the app
// sends with its coin reward call (Gson field names as declared).
package reward

class RewardApi {
    class Request {
        var taskId: Long = 0
        var adId: String? = null
        var transId: String = ""
        var showTime: Long = 0
        var closeTime: Long = 0
        var duration: Long = 0
        var type: Int = 0
    }
}
