// Stands in for the maker's invite model (model.InviteInfo, obfuscated accessors a()..d()). Working replacement:
// Gson-parsed from the backend replacement's invite answer (stubs/server).
package model

import invite.InviteUser

class InviteInfo(
    private val code: String? = null,
    private val rewards: List<RewardTier>? = null,
    private val link: String? = null,
    private val users: List<InviteUser>? = null,
) {
    /** The user's invite code. */
    fun a(): String? = code

    /** The reward tiers, in order. */
    fun b(): List<RewardTier>? = rewards

    /** The share link. */
    fun c(): String? = link

    /** The invited users. */
    fun d(): List<InviteUser>? = users

    class RewardTier(private val amount: Long = 0, private val friendShare: String? = null) {
        /** Reward in fen. */
        fun a(): Long = amount

        /** What the invited friend gets. */
        fun b(): String? = friendShare
    }
}
