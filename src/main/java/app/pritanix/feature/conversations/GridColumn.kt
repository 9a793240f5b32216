/*
 * Names the two columns of the grid.
 */
package app.pritanix.feature.conversations

enum class GridColumn { LEFT, RIGHT }
