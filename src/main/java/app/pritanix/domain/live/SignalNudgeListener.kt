package app.pritanix.domain.live

/**
 * Receives a parsed [SignalNudge].
 */
interface SignalNudgeListener {
    /**
     * The bus implements this too, so it can be handed anywhere a listener is expected.
     */
    fun onNudge(nudge: SignalNudge)
}
