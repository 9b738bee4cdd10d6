// Stands in for the maker's withdrawal-tier model (appmodel.AmountItem; the app's amount/bean imports use it too).
// Working replacement: built from the backend's AmountRaw.
package appmodel

import coinbean.AmountRaw

class AmountItem private constructor(private val raw: AmountRaw) {
    /** Amount in fen. */
    val amount: Long get() = raw.amount
    val ratio: Float get() = raw.ratio
    val code: String get() = raw.code
    /** > 0 while the tier is open. */
    val openStatus: Int get() = raw.openStatus
    val isLimited: Boolean get() = raw.limited
    val remainingCount: Int get() = raw.remainingCount
    val requiredDays: Int get() = raw.requiredDays
    val requiredSignDays: Int get() = raw.requiredSignDays
    val finishedDays: Int get() = raw.finishedDays
    /** 0 none, 1 and 2 the two highlight badges. */
    var badgeType: Int = 0

    fun isDefault(): Boolean = raw.isDefault

    fun isNewcomer(): Boolean = raw.newcomer

    /** Videos to watch before this tier opens; 0 when none. */
    fun videoCount(): Int = raw.videoCount

    /** Progress of the tier's condition, 0..100. */
    fun progress(): Float = raw.progress

    /** Open and every condition met. */
    fun canWithdrawal(): Boolean = raw.openStatus > 0 && raw.canWithdraw

    companion object {
        @JvmStatic
        fun fromRaw(raw: AmountRaw): AmountItem = AmountItem(raw)
    }
}
