// Stands in for the maker's task-centre SDK error (m8.ApiError). Working replacement: the backend's error code and
// text.
package m8

class ApiError(code: Int, message: String?) : Exception("$code ${message ?: ""}")
