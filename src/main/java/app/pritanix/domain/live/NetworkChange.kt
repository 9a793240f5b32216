package app.pritanix.domain.live

/**
 * One network connectivity sample.
 *
 * @property connected Whether the device believes it currently has a usable network.
 */
data class NetworkChange(val connected: Boolean)
