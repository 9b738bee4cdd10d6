// Stands in for the maker's invite tier model (invite.InviteReward). Working replacement: Gson-parsed from the
// backend replacement's invite answer.
package invite

/** status: 0 not reached, 1 claimable, 2 claimed; price in fen. */
class InviteReward(val invitationEventId: Long = 0, val price: Long = 0, val status: Int = 0)
