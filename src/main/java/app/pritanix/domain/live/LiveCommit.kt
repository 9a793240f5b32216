package app.pritanix.domain.live

/** A commit from [author] covering the given mark ids. */
data class LiveCommit(
    val author: PeerIdentity,
    val markIds: Set<String>,
)
