package app.pritanix.domain.live

/** A live invite's lifecycle. */
enum class LiveInviteStatus {
    /**
     * from() matches these names exactly and case-sensitively, so renaming one changes what
     * parses.
     */
    PENDING, ACCEPTED, CANCELLED, EXPIRED;

    companion object {
        /** The status whose name equals [raw], or null if none does. */
        fun from(raw: String): LiveInviteStatus? = entries.firstOrNull { it.name == raw }
    }
}
