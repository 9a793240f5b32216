package app.pritanix.feature.invitations

/**
 * Value is in milliseconds: 1_000L is one second.
 */
private const val LIST_REFRESH_AFTER_CREATE_MILLIS = 1_000L
