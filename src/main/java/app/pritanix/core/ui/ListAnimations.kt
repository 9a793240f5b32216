package app.pritanix.core.ui

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier

/** Animates a list row's removal so it eases out instead of snapping out of the list. */
fun LazyItemScope.animateRowRemoval(): Modifier =
    Modifier.animateItem(fadeInSpec = null, placementSpec = spring(), fadeOutSpec = tween(DURATION_MILLIS))

/**
 * Fade-out time for a removed row. Rows that appear get no fade because fadeInSpec is null.
 */
private const val DURATION_MILLIS = 200
