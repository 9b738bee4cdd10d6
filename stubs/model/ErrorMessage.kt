// Stands in for the maker's withdrawal SDK error (model.ErrorMessage). Working replacement: the backend's error
// envelope (status = code, code = errCode such as "H4026").
package model

class ErrorMessage(val status: Int, val code: String?)
