// Stands in for the maker's coin SDK error (coinerror.ApiError). Working replacement: filled from the backend
// replacement's error envelope (code, msg, forced).
package coinerror

class ApiError {
    var code: Int = 0
    var clientMessage: String? = null
    var forced: Boolean = false

    /** True when the account is blocked and the app must stop (the dialog cannot be dismissed). */
    fun isForced(): Boolean = forced
}
