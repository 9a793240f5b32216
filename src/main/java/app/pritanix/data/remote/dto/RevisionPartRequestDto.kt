/*
 * Serializable description of one revision part by size and SHA-256 string; both fields are
 * required.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionPartRequestDto(val size: Long, val sha256: String)
