package app.pritanix.data.local.entity

/**
 * Cache of the user's own profile, stored under the fixed key [KEY].
 */
data class CachedProfileEntity(
    val profileKey: String = KEY,
    val userId: String,
    val displayName: String,
    val deviceId: String,
    val hasFcmToken: Boolean,
    val cachedAt: Long,
    val avatarMediaId: String? = null,
    val avatarVersion: Int = 0,
) {
    companion object {
        /**
         * Default for profileKey, so every instance uses this one key unless another is passed.
         */
        const val KEY = "self"
    }
}
