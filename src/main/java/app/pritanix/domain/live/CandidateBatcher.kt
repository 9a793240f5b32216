package app.pritanix.domain.live

/**
 * Packs several ICE candidate lines into one payload. A payload without the batch
 * prefix is read back as a single candidate line.
 */
internal fun encodeCandidates(lines: List<String>): String =
    CANDIDATE_BATCH_PREFIX + lines.joinToString(separator = "\n")

/** The inverse of [encodeCandidates]: one line in, the candidate lines it carries out. */
internal fun decodeCandidates(payload: String): List<String> =
    if (payload.startsWith(CANDIDATE_BATCH_PREFIX)) {
        // Empty lines are dropped, so an encoded empty list decodes back to an empty list rather
        // than one blank candidate.
        payload.removePrefix(CANDIDATE_BATCH_PREFIX).split("\n").filter { it.isNotEmpty() }
    } else {
        // Any payload without the prefix is passed through whole as one candidate line.
        listOf(payload)
    }

internal const val CANDIDATE_BATCH_PREFIX = "ice-batch:"

/** How many candidates may ride one batch. */
internal const val CANDIDATE_BATCH_MAX = 4

/** How long a batch may wait for more candidates. */
internal const val CANDIDATE_BATCH_WINDOW_MILLIS = 150L

/**
 * Groups ICE candidate lines into batched payloads. A batch closes when it reaches
 * [maxCandidates] or has waited [maxDelayMillis]; a trailing partial batch is
 * handed out by [flush].
 */
internal class CandidateBatcher(
    private val maxCandidates: Int = CANDIDATE_BATCH_MAX,
    private val maxDelayMillis: Long = CANDIDATE_BATCH_WINDOW_MILLIS,
) {
    private val pending = mutableListOf<String>()
    private var openedAtMillis = 0L

    /** Holds [line]; returns an encoded batch once the batch is due, otherwise null. */
    @Synchronized
    fun add(line: String, nowMillis: Long): String? {
        // The window is timed from the first line of a batch, so later lines never extend it.
        if (pending.isEmpty()) openedAtMillis = nowMillis
        pending += line
        // With the defaults, a fourth line closes the batch, and so does a second line arriving
        // 150 ms after the first.
        val due = pending.size >= maxCandidates ||
            nowMillis - openedAtMillis >= maxDelayMillis
        return if (due) take() else null
    }

    /** Returns the encoded open batch if it has aged out as of [nowMillis]. */
    @Synchronized
    fun drain(nowMillis: Long): String? =
        if (pending.isNotEmpty() && nowMillis - openedAtMillis >= maxDelayMillis) take() else null

    /** Returns whatever is pending, encoded, or null when nothing is. */
    @Synchronized
    fun flush(): String? = if (pending.isEmpty()) null else take()

    val hasPending: Boolean get() = pending.isNotEmpty()

    /**
     * Only called from the synchronized methods, each with at least one line pending.
     */
    private fun take(): String {
        val payload = encodeCandidates(pending.toList())
        pending.clear()
        return payload
    }
}
