package app.pritanix.data.push

/**
 * One of our linked partners changed their profile. It only names *which* user
 * changed, never what.
 */
data class ProfileChangedEvent(
    val userId: String,
) {
    companion object {
        const val EVENT_TYPE = "PROFILE_CHANGED"

        fun from(data: Map<String, String>): ProfileChangedEvent? {
            if (data["eventType"] != EVENT_TYPE) return null
            // Unlike the partner events, a missing or blank userId yields null rather than an
            // event naming no one.
            return data["userId"]?.takeIf { it.isNotBlank() }?.let(::ProfileChangedEvent)
        }
    }
}
