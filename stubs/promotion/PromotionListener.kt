// Stands in for the maker's promotion SDK listener (promotion.PromotionListener). Plain stand-in.
package promotion

interface PromotionListener {
    fun getChannelName(): String
    fun isPromotionEnabled(): Boolean
}
