// Stands in for the maker's coin SDK data types (coinbean.*). Working replacement: parsed from the backend
// replacement's JSON (stubs/server).
package coinbean

import coinsdk.SdkHttp
import org.json.JSONObject

/** The coin account as the backend knows it. */
class UserDetail(
    val id: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val forbidden: Boolean = false,
    val restricted: Boolean = false,
)

/** Answer of fetchAmountList. */
class AmountListResult(val items: List<AmountRaw>?)

/** A withdrawal tier as sent by the backend; amounts in fen, progress 0..100. */
class AmountRaw(
    val amount: Long = 0,
    val code: String = "",
    val ratio: Float = 0f,
    val isDefault: Boolean = false,
    val openStatus: Int = 0,
    val limited: Boolean = false,
    val remainingCount: Int = 0,
    val newcomer: Boolean = false,
    val videoCount: Int = 0,
    val requiredDays: Int = 0,
    val requiredSignDays: Int = 0,
    val finishedDays: Int = 0,
    val progress: Float = 0f,
    val canWithdraw: Boolean = false,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): AmountRaw = SdkHttp.gson.fromJson(json.toString(), AmountRaw::class.java)
    }
}
