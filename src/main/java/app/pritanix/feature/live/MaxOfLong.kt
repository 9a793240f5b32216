/*
 * Exposes maxOf for two Longs as a function value.
 */
package app.pritanix.feature.live

internal val MaxOfLong: (Long, Long) -> Long = ::maxOf
