// Stands in for the maker's withdrawal SDK callback (callback.RequestCallback). Working replacement: ApiManager
// answers through it on the main thread.
package callback

import model.ErrorMessage

interface RequestCallback<T> {
    fun onFailure(message: ErrorMessage)
    fun onSuccess(result: T)
    fun onMessage(msg: String)
}
