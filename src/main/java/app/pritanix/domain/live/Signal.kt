/*
 * Carries one live signal message from a sending device, typed by SignalType.
 */
package app.pritanix.domain.live

data class Signal(
    val messageId: String,
    val fromDeviceId: String,
    val type: SignalType,
    val payload: String,
    val createdAt: Long,
)
