package app.pritanix.domain.widget

/**
 * Asks for the widget to be repainted from the current snapshot.
 */
interface WidgetRefreshScheduler {
    /**
     * Ask the launcher to repaint [conversationId], telling it what changed.
     * By default the change is ignored and a plain [refresh] is requested.
     */
    fun refresh(conversationId: String, change: WidgetChange) {
        // Falls back to the one-argument overload, so an implementation that overrides only that
        // one still gets change-aware calls, minus the change.
        refresh(conversationId)
    }

    /**
     * Ask the launcher to repaint [conversationId].
     */
    fun refresh(conversationId: String)

    /**
     * Ask the launcher to repaint every widget.
     */
    fun refreshAll()

    /**
     * The room has been left behind for good (every room when null). Does nothing by default.
     */
    suspend fun forget(conversationId: String?) {
    }

    /**
     * Repaint [conversationId] with [change]; by default the same as [refresh].
     */
    suspend fun refreshNow(conversationId: String, change: WidgetChange) {
        // Goes through the two-argument refresh, so overriding that one alone also covers
        // refreshNow and showLocal with a change.
        refresh(conversationId, change)
    }

    /**
     * Repaint [conversationId]; by default the same as [refresh].
     */
    suspend fun refreshNow(conversationId: String) {
        refresh(conversationId)
    }

    /**
     * Hand a just-arrived local note to the launcher; by default the same as
     * [refresh] with [change].
     */
    suspend fun showLocal(conversationId: String, change: WidgetChange) {
        refresh(conversationId, change)
    }
}
