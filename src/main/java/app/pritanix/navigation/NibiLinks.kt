package app.pritanix.navigation

import android.content.Intent

/**
 * Classifies incoming `nibi://` links. Only the `invite` and `join` hosts followed by a bounded
 * slug segment are handled as links; other hosts are [Parsed.Internal], and an `invite`/`join`
 * link of the wrong shape is [Parsed.Malformed]. The host is matched case-insensitively.
 *
 * The validity of a token (seal, revocation, expiry) is not decided here; this object only
 * classifies and bounds.
 */
object NibiLinks {
    private const val SCHEME_PREFIX = "nibi://"

    /** Upper bound on the length of the slug segment. */
    const val MAX_SEGMENT_LENGTH = 4096

    /** Slug segment grammar: A-Z a-z 0-9 - _ . */
    private fun isSegmentCharacter(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_' || c == '.'

    /** What an incoming link is. */
    sealed interface Parsed {
        /** Not an externally handled link; the caller falls through to its internal routes. */
        data object Internal : Parsed

        /** An invite link whose host and slug are structurally valid. */
        data class Invitation(val token: String) : Parsed

        /** A share-to-join link whose host and slug are structurally valid. */
        data class Join(val code: String) : Parsed

        /** An `invite` or `join` link whose shape is not accepted. */
        data object Malformed : Parsed
    }

    /**
     * Classify an incoming uri. `null`/non-nibi → [Parsed.Internal]. A `join` link without a
     * valid slug, or an `invite` link with a bad slug → [Parsed.Malformed].
     */
    fun parse(uri: String?): Parsed {
        if (uri == null || !uri.startsWith(SCHEME_PREFIX, ignoreCase = true)) return Parsed.Internal
        val rest = uri.substring(SCHEME_PREFIX.length)
        val slash = rest.substringBefore('?').substringBefore('#').indexOf('/')
        // Without a slash, a bare `join` host is malformed; any other host (including `invite`)
        // is internal.
        if (slash < 0) {
            val host = rest.substringBefore('?').substringBefore('#')
            return if (!host.equals("join", ignoreCase = true)) {
                Parsed.Internal
            } else {
                Parsed.Malformed
            }
        }
        val host = rest.take(slash)
        val isInvite = host.equals("invite", ignoreCase = true)
        val isJoin = host.equals("join", ignoreCase = true)
        if (!isInvite && !isJoin) return Parsed.Internal
        val segment = rest.substring(slash + 1)
        if (
            segment.isEmpty() ||
            segment.length > MAX_SEGMENT_LENGTH ||
            !segment.all(::isSegmentCharacter)
        ) {
            return Parsed.Malformed
        }
        // The slug is passed on verbatim with its case kept. Only the host is compared without
        // case.
        return if (isInvite) Parsed.Invitation(segment) else Parsed.Join(segment)
    }

    /** Whether an incoming intent is admitted: anything but a malformed link. */
    fun admits(intent: Intent): Boolean = parse(intent.data?.toString()) != Parsed.Malformed
}
