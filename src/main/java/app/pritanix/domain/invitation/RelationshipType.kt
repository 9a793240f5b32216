package app.pritanix.domain.invitation

/** How two people relate. */
enum class RelationshipType { FRIEND, PARTNER }
