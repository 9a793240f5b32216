package app.pritanix.domain.home

/** A pinned spot: which page, which field cell. */
data class TilePin(val page: Int, val column: Int, val row: Int, val pinnedAt: Long = 0L)
