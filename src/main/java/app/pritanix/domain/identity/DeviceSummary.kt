package app.pritanix.domain.identity

/** One of the signed-in user's devices. */
data class DeviceSummary(
    val deviceId: String,
    val name: String? = null,
    val createdAt: Long,
    val revokedAt: Long?,
    val current: Boolean,
) {
    /**
     * Any non-null revokedAt, zero included, marks the device revoked.
     */
    val revoked: Boolean get() = revokedAt != null
}
