// Stands in for the maker's core-SDK account state (user.UserInfo). Working replacement: CoreSdk fills it from the
// coin account the backend replacement answers.
package user

class UserInfo(val isForbidden: Boolean, val isRestricted: Boolean)
