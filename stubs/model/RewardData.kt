// Stands in for the maker's reward request model (model.RewardData.RewardRequest). Working replacement: the body
// the app sends with its reward call (Gson field names as declared).
package model

class RewardData {
    class RewardRequest {
        var taskCode: String = ""
        var redAmount: Long = 0
        var adToken: String? = null
        var onlyRedAmount: Long = 0
        var coinAmount: Long = 0
        var diffAmount: Long = 0
        var rewardType: Int = 0
    }
}
