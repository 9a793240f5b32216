package app.pritanix.feature.canvas

/**
 * What you're recolouring.
 */
enum class ColourTarget { INK, TEXT, BOX, BORDER }
