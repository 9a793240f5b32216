/*
 * Delivery state of a pending revision in the write queue, stored in its state field.
 */
package app.pritanix.domain.outbox

enum class PendingState { QUEUED, SENDING, BLOCKED }
