package app.pritanix.domain.live

/**
 * Fans signal nudges out to registered listeners. The bus is itself a [SignalNudgeListener], so
 * nudges are posted to it through [onNudge].
 */
interface SignalNudgeBus : SignalNudgeListener {
    /**
     * Listeners registered here are the targets the bus fans nudges out to.
     */
    fun register(listener: SignalNudgeListener)

    fun unregister(listener: SignalNudgeListener)
}
