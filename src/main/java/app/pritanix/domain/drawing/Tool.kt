/*
 * Lists the drawing tools a Stroke can be made with.
 */
package app.pritanix.domain.drawing

enum class Tool { PEN, BRUSH, HIGHLIGHTER, FILL, ERASER, PENCIL, MARKER, AIRBRUSH, CALLIGRAPHY }
