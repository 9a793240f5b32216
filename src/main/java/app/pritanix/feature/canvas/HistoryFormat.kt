package app.pritanix.feature.canvas

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The page the history opens on: the index of [revisionId] in [entries], or the
 * first page when that revision is not present.
 */
fun initialHistoryPage(entries: List<RevisionEntry>, revisionId: String?): Int =
    entries.indexOfFirst { it.revision.revisionId == revisionId }.takeIf { it >= 0 } ?: 0

/**
 * The "date · time" label for [epochMillis]: the date as "MMM d, yyyy" and the
 * time in the [locale]'s short style, both in [zone].
 */
fun historyTitle(
    epochMillis: Long,
    locale: Locale = Locale.getDefault(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val at = Instant.ofEpochMilli(epochMillis).atZone(zone)
    // The date keeps this fixed order in every locale; only the month name is localised.
    val date = DateTimeFormatter.ofPattern("MMM d, yyyy", locale).format(at)
    // The time follows the locale's own short style, such as 12- or 24-hour.
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(at)
    return "$date · $time"
}
