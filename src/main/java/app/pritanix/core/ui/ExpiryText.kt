/*
 * Maps an expiry time in epoch millis to expired, whole days left, or hours left, as plural
 * resource text.
 */
package app.pritanix.core.ui

import app.pritanix.core.R

/** A remaining validity window in short, friendly words — never a raw timestamp. */
fun Long.expiryInWords(now: Long = System.currentTimeMillis()): UiText {
    val remaining = this - now
    if (remaining <= 0) return UiText.Res(R.string.link_expired)
    val days = remaining / DAY_MILLIS
    if (days >= 1) return UiText.Plural(R.plurals.link_works_for_days, days.toInt())
    // Under an hour left still reads as one hour, never zero.
    val hours = (remaining / HOUR_MILLIS).coerceAtLeast(1)
    return UiText.Plural(R.plurals.link_works_for_hours, hours.toInt())
}

private const val HOUR_MILLIS = 60L * 60 * 1000
private const val DAY_MILLIS = 24L * 60 * 60 * 1000
