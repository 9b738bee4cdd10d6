// Stands in for the maker's coin SDK callback (coincallback.CoinCallback). Working replacement: CoinApi answers
// through it on the main thread.
package coincallback

import coinerror.ApiError

interface CoinCallback<T> {
    fun onSuccess(data: T)
    fun onError(message: ApiError)
    fun onMessage(message: String?)
}
