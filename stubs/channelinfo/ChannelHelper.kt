// Stands in for the maker's channel library (channelinfo.ChannelHelper). Working replacement: reads the channel
// from the manifest meta-data "CHANNEL".
package channelinfo

import android.content.Context
import android.content.pm.PackageManager

object ChannelHelper {
    /** The manifest's "CHANNEL" meta-data, or "" when the build sets none. */
    @JvmStatic
    fun getChannel(context: Context): String = getChannelInfo(context) ?: ""

    /** The raw channel meta-data, null when absent. */
    @JvmStatic
    fun getChannelInfo(context: Context): String? = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("CHANNEL")?.toString()
    }.getOrNull()
}
