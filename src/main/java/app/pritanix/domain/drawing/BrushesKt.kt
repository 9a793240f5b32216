@file:JvmName("BrushesKt")

package app.pritanix.domain.drawing

/** The brush a stroke was drawn with; see [Brushes.spec] for the lookup's contract. */
val Stroke.brush: BrushSpec get() = Brushes.spec(tool, brushVersion)
