package app.pritanix.domain.partner

/** Lifecycle state of a partner proposal. */
enum class PartnerProposalStatus { PENDING, ACCEPTED, DECLINED, CANCELLED }
