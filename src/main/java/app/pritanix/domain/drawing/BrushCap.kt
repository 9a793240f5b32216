package app.pritanix.domain.drawing

/** How a stroke's ends are capped. */
enum class BrushCap { ROUND, SQUARE }
