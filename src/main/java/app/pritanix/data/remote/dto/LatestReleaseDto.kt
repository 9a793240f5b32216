/*
 * Carries a release's version code, version name and environment as a kotlinx.serialization data
 * class.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LatestReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val environment: String,
)
