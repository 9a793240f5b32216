package app.pritanix.feature.live

/** Events a live session can emit. */
sealed interface LiveEvent
