package app.pritanix.domain.drawing

import kotlinx.coroutines.flow.Flow

/**
 * The user's saved colours: the palettes, their order, and a shared recent-colours row.
 */
interface SavedColours {
    /** Every palette, built-in and the user's own. */
    val palettes: Flow<List<ColourPalette>>

    /** The shared recent-colours row, most recent first, opaque ARGB. */
    val recent: Flow<List<Int>>

    /** Move [paletteId] to index [index], clamped to the row. */
    suspend fun movePalette(paletteId: String, index: Int)

    /** Take [argb] out of [paletteId]'s row, if it's there. */
    suspend fun removeColour(paletteId: String, argb: Int)

    /** Add [argb] to a user palette, preferring [shownPaletteId] (see [Companion.addTarget]). */
    suspend fun addColour(argb: Int, shownPaletteId: String): String?

    /** Put [argb] at the front of the shared recent row. */
    suspend fun remember(argb: Int)

    /** Put [argb] into [paletteId]'s row. */
    suspend fun addColourTo(paletteId: String, argb: Int)

    /** A new, empty palette; returns its id. */
    suspend fun newPalette(): String

    /** Delete the palette [paletteId]. */
    suspend fun deletePalette(paletteId: String)

    companion object {
        /** The most colours the shared recent row keeps. */
        const val MAX_RECENT = 10

        /** The number of slots in every palette row. */
        const val PALETTE_SLOTS = 11

        // OR-ing this forces full alpha, so colours differing only in alpha compare equal and are
        // stored opaque.
        private const val OPAQUE = 0xff000000.toInt()

        /**
         * [current] with [argb] moved to the front, all made opaque, capped at [cap]: a colour moves to the front
         * instead of standing twice.
         */
        fun withRecent(current: List<Int>, argb: Int, cap: Int = MAX_RECENT): List<Int> =
            (listOf(argb or OPAQUE) + current.map { it or OPAQUE }.filter { it != (argb or OPAQUE) }).take(cap)

        /**
         * [slots] padded with free (null) slots to [PALETTE_SLOTS], over-long rows cut.
         */
        fun slotted(slots: List<Int?>): List<Int?> =
            slots.take(PALETTE_SLOTS) + List(maxOf(0, PALETTE_SLOTS - slots.size)) { null }

        /**
         * [slots] with [argb] added into the first free slot; unchanged when it sits there already or the row is full.
         */
        fun withColour(slots: List<Int?>, argb: Int): List<Int?> {
            // Made opaque first so the duplicate check matches how colours are stored.
            val color = argb or OPAQUE
            val padded = slotted(slots)
            val free = padded.indexOf(null)
            // Example: a row of 3 colours pads with 8 nulls, and the new colour lands in slot 3.
            return if (color in padded || free < 0) padded else padded.toMutableList().also { it[free] = color }
        }

        /** [slots] with [argb] taken out of whatever slot holds it. */
        fun withoutColour(slots: List<Int?>, argb: Int): List<Int?> {
            val color = argb or OPAQUE
            // Every matching slot becomes free in place; the others don't shift and the row stays
            // PALETTE_SLOTS long.
            return slotted(slots).map { it.takeIf { taken -> taken != color } }
        }

        /**
         * The palette a new stored colour lands in: the one on screen if it is a user palette, else the first user
         * palette, else none.
         */
        fun addTarget(palettes: List<ColourPalette>, shownId: String): ColourPalette? =
            palettes.firstOrNull { it.id == shownId && !it.builtIn }
                ?: palettes.firstOrNull { !it.builtIn }

        /**
         * The palettes in [order], then those not named there; unknown entries in [order] are skipped.
         */
        fun arrange(order: List<String>, own: Map<String, List<Int?>>): List<ColourPalette> {
            // Built-ins come first here, so unnamed built-ins are listed before unnamed user
            // palettes.
            val all = BuiltInPalettes.all + own.map { (id, slots) -> ColourPalette(id, slotted(slots), builtIn = false) }
            val byId = all.associateBy(ColourPalette::id)
            // Duplicate ids in the order count once, at their first position.
            val ordered = order.distinct().mapNotNull(byId::get)
            return ordered + all.filter { it !in ordered }
        }

        /**
         * [ids] with [id] moved to index [index]; unknown ids change nothing and the index clamps to the row.
         */
        fun moved(ids: List<String>, id: String, index: Int): List<String> {
            val at = ids.indexOf(id)
            if (at < 0) return ids
            // The list can't be empty here because the id was found, so lastIndex is at least 0
            // and the clamp is valid.
            val to = index.coerceIn(0, ids.lastIndex)
            // Removal happens before insertion, so the index is the position in the final list:
            // moving a in [a, b, c] to 2 gives [b, c, a].
            return ids.toMutableList().apply { add(to, removeAt(at)) }
        }
    }
}
