package app.pritanix.data.push

/** Enqueues the background catch-up for a note push. */
interface NotePushSyncScheduler {
    /** Schedules the sync of [event]'s conversation and note. */
    fun schedule(event: NoteEvent)
}
