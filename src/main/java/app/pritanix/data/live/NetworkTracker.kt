package app.pritanix.data.live

/**
 * Tracks the available networks and the current one, and reports a [Change] only when the current
 * network is set or replaced: a network appearing while another is current, or a non-current network
 * being lost, reports nothing.
 */
internal class NetworkTracker<T> {

    /**
     * Insertion order makes the replacement network the earliest-added one still available.
     */
    private val available = LinkedHashSet<T>()
    private var current: T? = null

    /** Record a network becoming available; returns a [Change] if no network was current before. */
    fun onAvailable(network: T): Change<T>? {
        // The set ignores a repeated network. Example: A gives Change(A), B gives null, losing A
        // gives Change(B), and losing B gives Change(null).
        available += network
        if (current != null) return null // a network is already current
        current = network
        return Change(current)
    }

    /** Record a network being lost; returns a [Change] with the next current network if the lost one was current. */
    fun onLost(network: T): Change<T?>? {
        available -= network
        if (current != network) return null // not the current network
        current = available.firstOrNull() // another available network, if any, becomes current
        return Change(current)
    }

    /** The new current network, or `null` when none is left. */
    data class Change<T>(val current: T?)
}
