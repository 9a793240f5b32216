package app.pritanix.domain.drawing

/**
 * The kind of an edit: a stroke or a sticker.
 */
enum class EditKind {
    STROKE,
    STICKER,
}
