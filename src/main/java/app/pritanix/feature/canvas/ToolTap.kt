/*
 * Lists what a tool tap leads to: nothing, or picking an image.
 */
package app.pritanix.feature.canvas

enum class ToolTap {

    NOTHING,

    PICK_IMAGE,
}
