// Stands in for the maker's ad SDK state (obfuscated i6.m_2). Plain stand-in: n() tells whether the ad SDK is ready.
package i6

import adsdk.AdSdk

object m_2 {
    @JvmStatic
    fun n(): Boolean = AdSdk.isInitialized()
}
