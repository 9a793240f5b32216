package app.pritanix.domain.photo

import app.pritanix.domain.drawing.CanvasAspectRatio

/** What sits behind a page's ink - nothing, a colour, or a photograph. A closed set, decided in one place. */
sealed interface CanvasBackground {
    /** The aspect ratio a background fixes, or [CanvasAspectRatio.DEFAULT] when it fixes none. */
    val aspectRatio: CanvasAspectRatio
        get() =
            when (this) {
                // Only a photo dictates the page shape; blank and colour pages keep the default.
                CanvasBackground.Blank, is CanvasBackground.Colour -> CanvasAspectRatio.DEFAULT
                is CanvasBackground.Photo -> photo.aspectRatio
            }

    data object Blank : CanvasBackground

    /**
     * Colour packed into one ARGB int.
     */
    data class Colour(val argb: Int) : CanvasBackground

    data class Photo(val photo: CanvasPhoto) : CanvasBackground
}
