// Stands in for the maker's sign-in model (model.SignInfo; the app's k8.SignInfo and sign.SignResponse.Day uses are
// mended to it and its SignItem). Working replacement: Gson-parsed from the backend replacement's task answer.
package model

class SignInfo(
    val signedDays: Int = 0,
    val totalDays: Int = 0,
    private val todaySigned: Boolean = false,
    /** Reward ads watched today; raised locally after each ad. */
    var adCount: Int = 0,
    private val needAdCount: Int = 0,
    val redDotCount: Int = 0,
    val rewardList: List<Reward>? = null,
    val items: List<SignItem>? = null,
) {
    /** Every day of the cycle is signed. */
    val finished: Boolean get() = signedDays >= totalDays

    /** Today is not signed yet and enough reward ads were watched. */
    fun canSign(): Boolean = !todaySigned && !finished && adCount >= needAdCount

    class Reward(val amount: Int = 0)

    /** One day of the sign-in cycle. */
    class SignItem(
        val day: Int = 0,
        val title: String = "",
        val rewardValue: String = "",
        /** Days counted toward this item. */
        val count: Int = 0,
        val isClaimable: Boolean = false,
    )
}
