package app.pritanix.feature.invitations

/**
 * Why an invitation cannot be followed, mapped from the backend's removed/revoked/expired/
 * invalid/full codes, plus being offline.
 */
enum class JoinProblem { EXPIRED, REVOKED, INVALID, FULL, REMOVED, OFFLINE, UNKNOWN }
