/*
 * Lists what the wheel offers: a brush for a Tool, Image, or Write.
 */
package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Tool

sealed interface WheelItem {

    data class Brush(val tool: Tool) : WheelItem

    data object Image : WheelItem

    data object Write : WheelItem
}
