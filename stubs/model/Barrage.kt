// Stands in for the maker's barrage model (model.Barrage). Working replacement: Gson-parsed from the backend
// replacement's barrage list.
package model

class Barrage(val name: String? = null, val avatar: String? = null, val time: Long = 0)
