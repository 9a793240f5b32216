package app.pritanix.domain.update

/** A published app release. */
data class PublishedRelease(val versionCode: Int, val versionName: String, val environment: String)
