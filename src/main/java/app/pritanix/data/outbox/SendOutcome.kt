package app.pritanix.data.outbox

/** What one pass over the outbox accomplished. */
enum class SendOutcome {
    DRAINED,

    /**
     * Makes OutboxWorker return Result.retry(), so WorkManager tries again later.
     */
    RETRY,

    NOTHING_TO_DO,
}
