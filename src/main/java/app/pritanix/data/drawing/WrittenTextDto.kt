/*
 * Serializable text with a font and ARGB colour; background ARGB is optional and null when absent.
 */
package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

@Serializable
data class WrittenTextDto(
    val text: String,
    val font: String,
    val textArgb: Int,
    val backgroundArgb: Int? = null,
)
