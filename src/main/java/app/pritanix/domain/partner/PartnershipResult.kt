package app.pritanix.domain.partner

/** The outcome of accepting a proposal; [alreadyPartners] when the two were partners before. */
data class PartnershipResult(
    val alreadyPartners: Boolean,
    val otherUserId: String,
    val otherDisplayName: String,
)
