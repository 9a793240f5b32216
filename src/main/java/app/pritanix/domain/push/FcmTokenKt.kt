@file:JvmName("FcmTokenKt")

package app.pritanix.domain.push

/** Re-uploads at least this often even when the token is unchanged. */
const val FCM_TOKEN_RECONCILE_MILLIS: Long = 86_400_000L

/**
 * Whether to upload now: no prior submission, the token changed, or the
 * reconcile interval elapsed.
 */
fun fcmTokenNeedsUpload(
    token: String,
    last: FcmTokenSubmission?,
    nowMillis: Long,
    reconcileEveryMillis: Long = FCM_TOKEN_RECONCILE_MILLIS,
): Boolean =
    last == null || last.token != token || nowMillis - last.atMillis >= reconcileEveryMillis
