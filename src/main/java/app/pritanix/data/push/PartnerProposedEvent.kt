package app.pritanix.data.push

/**
 * Someone wants to be partners with us. `from` returns null on any other
 * `eventType`.
 */
data class PartnerProposedEvent(
    val requestId: String,
    val requesterUserId: String,
    val requesterDisplayName: String,
) {
    companion object {
        const val EVENT_TYPE = "PARTNER_PROPOSED"

        /**
         * Missing keys become empty strings, not null, so an incomplete payload still yields an
         * event, possibly with a blank requestId.
         */
        fun from(data: Map<String, String>): PartnerProposedEvent? {
            if (data["eventType"] != EVENT_TYPE) return null
            return PartnerProposedEvent(
                requestId = data["requestId"].orEmpty(),
                requesterUserId = data["requesterUserId"].orEmpty(),
                requesterDisplayName = data["requesterDisplayName"].orEmpty(),
            )
        }
    }
}
