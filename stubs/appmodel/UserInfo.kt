// Stands in for the maker's app-user model (appmodel.UserInfo). Working replacement: Gson-parsed from the backend
// replacement's app-user answer (stubs/server) and merged with the coin account.
package appmodel

import coinbean.UserDetail

class UserInfo(
    val id: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val level: Int = 0,
    val aliPayAccount: String? = null,
    val aliPayName: String? = null,
    private val redBag: Long = 0,
    private val coin: Long = 0,
    private val newCheck: Long? = null,
) {
    /** Cash balance in fen. */
    fun getRedBag(): Long = redBag

    fun getCoin(): Long = coin

    /** True while a newcomer check (an amount in fen) waits for the user. */
    fun hasNewCheck(): Boolean = (newCheck ?: 0L) > 0L

    fun newCheckItem(): Long? = newCheck

    /** This app user with the coin account's id, name and avatar. */
    fun withUser(user: UserDetail): UserInfo =
        UserInfo(user.id, user.nickname ?: nickname, user.avatar ?: avatar, level, aliPayAccount, aliPayName, redBag, coin, newCheck)
}
