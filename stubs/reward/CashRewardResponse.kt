// Stands in for the maker's time-reward model (reward.CashRewardResponse.RewardItem). Working replacement:
// Gson-parsed from the backend replacement's task rewardList (stubs/server).
package reward

class CashRewardResponse {
    /** One reward slot of a task: status 0 done and unclaimed, 1 claimed, 2 needs an ad, 6 double reward. */
    class RewardItem(
        var amount: Long = 0,
        val status: Int = 2,
        val showAmount: Long = 0,
        val realAmount: Long = 0,
        val nextReward: Long = 0,
    )
}
