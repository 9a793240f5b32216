package app.pritanix.data.outbox

/**
 * Kicks the outbox.
 */
interface OutboxScheduler {
    /**
     * Asks for a send pass; when it actually runs is left to implementations.
     */
    fun scheduleSend()
}
