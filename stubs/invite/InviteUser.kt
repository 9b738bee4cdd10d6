// Stands in for the maker's invited-user model (invite.InviteUser). Working replacement: Gson-parsed from the
// backend replacement's invite answer.
package invite

class InviteUser(
    val invitationId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val invitationRewardList: List<InviteReward>? = null,
)
