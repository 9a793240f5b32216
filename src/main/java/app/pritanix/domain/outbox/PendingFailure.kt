/*
 * Kind of failure a pending revision last hit, stored in its nullable lastFailure field.
 */
package app.pritanix.domain.outbox

enum class PendingFailure { OFFLINE, CONFLICT, REJECTED, DEVICE }
