package app.pritanix

/**
 * A const val is inlined at each use site, so callers must be recompiled after a change.
 */
const val EAGER_LINK_LIMIT = 1
