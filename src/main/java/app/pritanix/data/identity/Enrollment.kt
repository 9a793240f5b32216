package app.pritanix.data.identity

/** The registered server identity for this install. */
data class Enrollment(val firebaseUid: String, val userId: String, val deviceId: String)
