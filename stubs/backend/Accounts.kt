/*
 * Replacement of the app's backend for runs and tests (not the real service): users, device
 * enrolment, profiles, devices, push tokens, health and the release record.
 */
package stubs.backend

/** An account, keyed by the sign-in uid of its token. */
internal class User(val userId: String, val uid: String, var displayName: String, val createdAt: Long) {
    var email: String? = null
    var avatarMediaId: String? = null
    var avatarVersion = 0
}

/** One enrolled installation of an account. */
internal class Device(
    val deviceId: String,
    val userId: String,
    val installationId: String,
    var publicKey: String,
    var name: String?,
    val createdAt: Long,
) {
    var fcmToken: String? = null
    var revokedAt: Long? = null
}

internal object Accounts {
    val routes = listOf(
        Route("GET", "health", Auth.NONE) { obj("status" to "ok") },
        Route("GET", "app/latest", Auth.NONE) {
            val release = BackendServer.release ?: fail(404, "NOT_FOUND")
            obj("versionCode" to release.versionCode, "versionName" to release.versionName, "environment" to release.environment)
        },
        Route("POST", "accounts/firebase/devices", Auth.TOKEN, handler = ::enroll),
        Route("GET", "me") { profile(it.user, it.device) },
        Route("PATCH", "me", handler = ::updateProfile),
        Route("GET", "users/{userId}/profile") { call ->
            val user = Store.user(call.param("userId"))
            obj("userId" to user.userId, "displayName" to user.displayName,
                "avatarMediaId" to user.avatarMediaId, "avatarVersion" to user.avatarVersion)
        },
        Route("GET", "devices") { call ->
            obj("devices" to Store.devices.values.filter { it.userId == call.user.userId }.map {
                obj("deviceId" to it.deviceId, "name" to it.name, "createdAt" to it.createdAt,
                    "revokedAt" to it.revokedAt, "current" to (it === call.device))
            })
        },
        Route("PATCH", "devices/me") { call ->
            call.device.name = call.need("deviceName")
            obj("deviceId" to call.device.deviceId, "name" to call.device.name)
        },
        Route("PUT", "devices/me/fcm-token") { call ->
            call.device.fcmToken = call.str("fcmToken")?.takeIf { it.isNotBlank() }
        },
    )

    /** Creates the account on first enrolment, then the device for this installation (or refreshes it). */
    private fun enroll(call: Call): Any {
        val identity = call.identity
        val installationId = call.need("installationId")
        val publicKey = call.need("identityPublicKey")
        val user = Store.usersByUid.getOrPut(identity.uid) {
            val name = identity.name ?: call.str("displayName")
                ?: identity.email?.substringBefore('@') ?: "Nibi user"
            User(newId("usr_"), identity.uid, name, now()).also { Store.users[it.userId] = it }
        }
        identity.email?.let { user.email = it }
        val existing = Store.devices.values.firstOrNull { it.installationId == installationId }
        if (existing != null && existing.userId != user.userId) fail(409, "INSTALLATION_CONFLICT")
        val deviceName = call.str("deviceName")
        val device = existing ?: Device(newId("dev_"), user.userId, installationId, publicKey, deviceName, now())
            .also { Store.devices[it.deviceId] = it }
        device.publicKey = publicKey
        device.revokedAt = null
        deviceName?.let { device.name = it }
        call.str("fcmToken")?.let { device.fcmToken = it }
        return obj("userId" to user.userId, "displayName" to user.displayName, "deviceId" to device.deviceId,
            "createdAt" to device.createdAt)
    }

    private fun profile(user: User, device: Device) = obj(
        "userId" to user.userId, "displayName" to user.displayName, "avatarMediaId" to user.avatarMediaId,
        "avatarVersion" to user.avatarVersion,
        "device" to obj("deviceId" to device.deviceId, "hasFcmToken" to (device.fcmToken != null)),
    )

    private fun updateProfile(call: Call): Any {
        val user = call.user
        call.str("displayName")?.let { user.displayName = it.trim().ifEmpty { fail(400, "VALIDATION_ERROR") } }
        call.str("avatarMediaId")?.let { id ->
            if (Store.media[id]?.ownerUserId != user.userId) fail(404, "NOT_FOUND")
            user.avatarMediaId = id
            user.avatarVersion++
        }
        if (call.bool("removeAvatar") == true && user.avatarMediaId != null) {
            user.avatarMediaId = null
            user.avatarVersion++
        }
        return obj("userId" to user.userId, "displayName" to user.displayName,
            "avatarMediaId" to user.avatarMediaId, "avatarVersion" to user.avatarVersion)
    }

    /** `{userId, displayName, hasPartner}` as invitations and relationships show a person. */
    fun summary(user: User) = obj("userId" to user.userId, "displayName" to user.displayName,
        "hasPartner" to (Social.partnerOf(user.userId) != null))

    /** `{deviceId, identityPublicKey}` for each live device of [userId]. */
    fun peerDevices(userId: String) = Store.devices.values.filter { it.userId == userId && it.revokedAt == null }
        .map { obj("deviceId" to it.deviceId, "identityPublicKey" to it.publicKey) }
}
