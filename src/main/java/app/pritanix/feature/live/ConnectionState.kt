/*
 * Named phases of a live connection, from idle to connected, plus failure.
 */
package app.pritanix.feature.live

enum class ConnectionState {
  IDLE,
  SIGNALING,
  CONNECTING,
  AUTHENTICATING,
  CONNECTED,
  FAILED,
}
