// Stands in for the maker's coin reward request model (reward.RewardProto.CoinRequest). Working replacement: the
// body the app sends with its coin reward call (Gson field names as declared).
package reward

class RewardProto {
    class CoinRequest {
        var taskCode: String = ""
        var adId: String? = null
        var tid: String? = null
        var startTime: Long = 0
        var endTime: Long = 0
        var duration: Long = 0
        var type: Int = 0
        var baseAmount: Long = 0
        var round: Int = 0
    }
}
