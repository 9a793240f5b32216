package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset

/** One stroke drawn on a picture: its colour, width and points. */
data class PictureStroke(val argb: Int, val width: Float, val points: List<Offset>)
