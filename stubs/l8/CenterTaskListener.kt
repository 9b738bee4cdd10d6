// Stands in for the maker's task-centre SDK listener (l8.CenterTaskListener). Working replacement: CenterTaskClient
// answers through it on the main thread.
package l8

import m8.ApiError

interface CenterTaskListener<T> {
    fun onSuccess(taskResult: T)
    fun onError(error: ApiError?)
    fun onMessage(msg: String?)
}
