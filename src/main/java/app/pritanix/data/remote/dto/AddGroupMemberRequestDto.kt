package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

// ── Group Member ─────────────────────────────────────────────────────────────

@Serializable
data class AddGroupMemberRequestDto(
    val userId: String,
)
