package app.pritanix.domain.drawing

/**
 * One drawn mark: a stroke of ink, or a sticker.
 */
sealed interface Mark {
    /**
     * Mark is sealed, so a `when` covering Image and Ink needs no else branch.
     */
    data class Image(val sticker: Sticker) : Mark

    data class Ink(val stroke: Stroke) : Mark
}

/** A mark's id: its stroke's or sticker's id. */
val Mark.id: String
    get() = when (this) {
        is Mark.Ink -> stroke.strokeId
        is Mark.Image -> sticker.stickerId
    }

/**
 * Assemble the marks from strokes, stickers and the ink/image interleaving order.
 *
 * Each type keeps its list order; [order] sets how they merge. When [order]'s counts don't match the lists, every
 * image comes before every ink mark.
 */
fun marksOf(
    strokes: List<Stroke>,
    stickers: List<Sticker>,
    order: List<EditKind>,
): List<Mark> =
    if (order.count { it == EditKind.STROKE } == strokes.size &&
        order.count { it == EditKind.STICKER } == stickers.size
    ) {
        // The counts were checked above, so these cursors never run past their lists and each ends
        // at its list's size.
        var ink = 0
        var image = 0
        order.map {
            when (it) {
                EditKind.STROKE -> Mark.Ink(strokes[ink++])
                EditKind.STICKER -> Mark.Image(stickers[image++])
            }
        }
    } else {
        // A mismatched order would misplace or drop marks, so it is ignored and types are simply
        // concatenated.
        stickers.map(Mark::Image) + strokes.map(Mark::Ink)
    }

/** The strokes among these marks, in order. */
fun List<Mark>.strokes(): List<Stroke> = mapNotNull { (it as? Mark.Ink)?.stroke }

/** The stickers among these marks, in order. */
fun List<Mark>.stickers(): List<Sticker> = mapNotNull { (it as? Mark.Image)?.sticker }

/** The interleaving order these marks carry. */
fun List<Mark>.order(): List<EditKind> =
    map {
        // Exhaustive over the sealed type, so a new mark kind must pick an edit kind here.
        when (it) {
            is Mark.Ink -> EditKind.STROKE
            is Mark.Image -> EditKind.STICKER
        }
    }
