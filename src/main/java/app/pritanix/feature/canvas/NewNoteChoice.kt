package app.pritanix.feature.canvas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The state of the new-note picker, starting on the given paper colour. */
internal class NewNoteChoice(
    paper: Int,
) {
    /**
     * Held in Compose state, so readers recompose when the picker opens or closes.
     */
    var pickingColour by mutableStateOf(false)

    /** The paper the new sheet will take. */
    var paper by mutableIntStateOf(paper)
}
