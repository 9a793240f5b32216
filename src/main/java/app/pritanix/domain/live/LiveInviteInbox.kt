package app.pritanix.domain.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The per-device pending call-invite store, kept sorted by expiry.
 *
 * A forgotten `inviteId` is tombstoned and will not re-appear until its tombstone lapses.
 * The tombstone set is capped at `maxTombstones`, dropping the oldest entries first.
 */
class LiveInviteInbox(
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxTombstones: Int = MAX_TOMBSTONES,
) {
    private val _pending = MutableStateFlow<List<PendingLiveInvite>>(emptyList())
    val pending: StateFlow<List<PendingLiveInvite>> = _pending.asStateFlow()
    private val forgotten = LinkedHashMap<String, Long>()

    /** Returns true if the invite was added, false if it is forgotten or already expired. */
    fun onInvite(invite: PendingLiveInvite): Boolean {
        // Lapsed tombstones are dropped first so they no longer block a returning invite.
        prune()
        if (forgotten.containsKey(invite.inviteId)) return false
        // An expiry equal to now counts as expired, matching `expire`.
        if (invite.expiresAtMillis <= clock()) return false
        // A repeated inviteId replaces the earlier copy rather than duplicating it.
        _pending.value = (_pending.value.filterNot { it.inviteId == invite.inviteId } + invite)
            .sortedBy { it.expiresAtMillis }
        return true
    }

    /** Removes the invite and keeps it from re-appearing until `until`. */
    fun forget(inviteId: String, until: Long = clock() + FORGET_MILLIS) {
        _pending.value = _pending.value.filterNot { it.inviteId == inviteId }
        // Removing before putting moves a re-forgotten id to the end of the insertion order, so
        // the cap treats it as newest.
        forgotten.remove(inviteId)
        forgotten[inviteId] = until
        prune()
    }

    /** Sweep expired invites. Returns the ids that lapsed. */
    fun expire(now: Long = clock()): List<String> {
        val lapsed = _pending.value
            .filter { it.expiresAtMillis <= now }
            .map { it.inviteId }
        if (lapsed.isEmpty()) return emptyList()
        _pending.value = _pending.value.filterNot { it.expiresAtMillis <= now }
        return lapsed
    }

    private fun prune() {
        val now = clock()
        forgotten.entries.removeAll { it.value <= now }
        while (forgotten.size > maxTombstones) {
            // The map keeps insertion order, so the first key is the earliest forgotten id and
            // goes first.
            val oldest = forgotten.keys.firstOrNull() ?: break
            forgotten.remove(oldest)
        }
    }

    private companion object {
        const val FORGET_MILLIS = 6 * 60_000L
        const val MAX_TOMBSTONES = 64
    }
}
