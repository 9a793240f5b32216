package app.pritanix.domain.push

/** The token a device last uploaded and when. */
data class FcmTokenSubmission(val token: String, val atMillis: Long)
