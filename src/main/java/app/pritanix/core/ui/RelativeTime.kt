/*
 * Buckets the elapsed time between two epoch-millis instants into now, minutes, hours, days,
 * weeks, months or years, each count floored, as string resources.
 */
package app.pritanix.core.ui

import app.pritanix.core.R

/** Short, friendly relative age; never a raw timestamp. */
fun shortAge(thenEpochMillis: Long, nowEpochMillis: Long = System.currentTimeMillis()): UiText {
    // Future times clamp to zero and read as now; 90 minutes gives one hour, since 90 / 60 = 1.
    val minutes = (nowEpochMillis - thenEpochMillis).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1L -> UiText.Res(R.string.age_now)
        minutes < 60L -> UiText.Res(R.string.age_minutes, minutes)
        minutes < 1_440L -> UiText.Res(R.string.age_hours, minutes / 60)
        minutes < 10_080L -> UiText.Res(R.string.age_days, minutes / 1_440)
        minutes < 43_200L -> UiText.Res(R.string.age_weeks, minutes / 10_080)
        // Months are 30-day blocks and years 365 days, so 59 days shows one month.
        minutes < 525_600L -> UiText.Res(R.string.age_months, minutes / 43_200)
        else -> UiText.Res(R.string.age_years, minutes / 525_600)
    }
}
