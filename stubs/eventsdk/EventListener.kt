// Stands in for the maker's event SDK listener (eventsdk.EventListener). Plain stand-in.
package eventsdk

interface EventListener {
    fun isEventEnabled(): Boolean
    fun onEvent(event: String)
}
