/*
 * Lists the four kinds of live signal a Signal can carry.
 */
package app.pritanix.domain.live

enum class SignalType { OFFER, ANSWER, ICE_CANDIDATE, BYE }
