package app.pritanix.settings

/** One third-party component and the licence it ships under. */
data class Licence(
    val id: String,
    val name: String,
    val version: String?,
    val licenceName: String,
    val text: String?,
    val url: String?,
)
