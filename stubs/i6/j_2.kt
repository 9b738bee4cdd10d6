// Stands in for the maker's splash-ad load listener (obfuscated i6.j_2). Plain stand-in: a() = loaded, onError = failed.
package i6

interface j_2 {
    fun onError(adId: String)
    fun a(adId: String)
}
