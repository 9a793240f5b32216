/*
 * Pairs a user id with a device id; equality compares both fields.
 */
package app.pritanix.domain.live

data class PeerIdentity(val userId: String, val deviceId: String)
