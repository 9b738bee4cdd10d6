// Stands in for the maker's splash-ad request (obfuscated i6.n_2 with builder a_2: d = ad id, c = width dp,
// b = height dp, a = build). Plain stand-in.
package i6

class n_2 private constructor(internal val adId: String, internal val widthDp: Int, internal val heightDp: Int) {
    class a_2 {
        private var adId = ""
        private var widthDp = 0
        private var heightDp = 0

        fun d(adId: String) = apply { this.adId = adId }
        fun c(widthDp: Int) = apply { this.widthDp = widthDp }
        fun b(heightDp: Int) = apply { this.heightDp = heightDp }
        fun a() = n_2(adId, widthDp, heightDp)
    }
}
