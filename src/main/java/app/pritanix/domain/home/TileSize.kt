package app.pritanix.domain.home

/**
 * Grid tile sizes. A tile spans [columns] x [rows] cells of the grid.
 */
enum class TileSize(val columns: Int, val rows: Int, val label: String) {
    ONE_BY_ONE(1, 1, "1×1"),
    TWO_BY_ONE(2, 1, "2×1"),
    TWO_BY_TWO(2, 2, "2×2"),
    TWO_BY_THREE(2, 3, "2×3"),
    TWO_BY_FOUR(2, 4, "2×4"),
    ONE_BY_TWO(1, 2, "1×2"),
    ONE_BY_THREE(1, 3, "1×3"),
    ONE_BY_FOUR(1, 4, "1×4"),
    ;

    companion object {
        /** The size for a requested cell span, clamped to the supported range. */
        fun of(
            columns: Int,
            rows: Int,
        ): TileSize {
            val c = columns.coerceIn(1, 2)
            val r = rows.coerceIn(1, 4)
            // Every column 1–2 and row 1–4 pair has an entry, so first never throws. For example,
            // of(3, 0) clamps to 2, 1 and gives TWO_BY_ONE.
            return entries.first { it.columns == c && it.rows == r }
        }
    }
}
