/*
 * Turns CanvasViewModel.selectTool into a (Tool) -> Unit callback that forwards each chosen tool.
 */
package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Tool

private class SelectToolFunction(private val viewModel: CanvasViewModel) : (Tool) -> Unit {
    override fun invoke(tool: Tool) = viewModel.selectTool(tool)
}
