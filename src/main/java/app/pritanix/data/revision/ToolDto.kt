/*
 * Integer codes naming drawing tools, kept as plain Int constants.
 */
package app.pritanix.data.revision

internal object ToolDto {
    /**
     * Zero means no tool is set; real tools use codes one to eight.
     */
    const val TOOL_UNSPECIFIED = 0
    const val TOOL_BRUSH = 1
    const val TOOL_PEN = 2
    const val TOOL_HIGHLIGHTER = 3
    const val TOOL_FILL = 4
    const val TOOL_PENCIL = 5
    const val TOOL_MARKER = 6
    const val TOOL_AIRBRUSH = 7
    const val TOOL_CALLIGRAPHY = 8
}
