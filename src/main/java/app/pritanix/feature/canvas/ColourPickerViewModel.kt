package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.pritanix.domain.drawing.BuiltInPalettes
import app.pritanix.domain.drawing.ColourPalette
import app.pritanix.domain.drawing.SavedColours

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The state and actions behind the colour picker: the recent colours, the saved palettes, which
 * palette is showing, and edits to them. Every read and write goes through [SavedColours].
 *
 * [palettes] is the saved set; [shownId] is which of them you are turned to; [shown] folds the
 * two, so the sheet reads the colours and the position from one state.
 */
class ColourPickerViewModel @Inject constructor(private val saved: SavedColours) : ViewModel() {

    /** The recently used colours, shared while someone is watching. */
    val recent: StateFlow<List<Int>> = saved.recent
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The saved palettes, read whole from [SavedColours]. Started eagerly with the built-in
     * palettes, so the sheet never starts from an empty list.
     */
    val palettes: StateFlow<List<ColourPalette>> = saved.palettes
        .stateIn(viewModelScope, SharingStarted.Eagerly, BuiltInPalettes.all)

    /* The palette last turned to, held apart from the palettes themselves. Null follows the head
       of the set; [shownId] falls back to the head when the landing is no longer in the set. */
    private val turnedTo = MutableStateFlow<String?>(null)

    /**
     * Which of the palettes is showing: the one turned to while it is still in the set, else the
     * first one. It is not saved.
     */
    val shownId: StateFlow<String> = combine(palettes, turnedTo) { all, id ->
        if (id != null && all.any { it.id == id }) id else all.first().id
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "nibi")

    /**
     * The palette showing, together with the whole set and its position in it. Started eagerly,
     * the same as [palettes].
     */
    val shown: StateFlow<ShownPalette> = combine(palettes, shownId) { all, id -> all.shownOf(id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, BuiltInPalettes.all.shownOf("nibi"))

    /** Note a colour that has just been used to ink with. */
    fun used(argb: Int) {
        // Launched on viewModelScope, so the write is dropped if the view model is cleared before
        // it runs.
        viewModelScope.launch { saved.remember(argb) }
    }

    /** Add a colour to the palette that is showing. */
    fun add(argb: Int) {
        // Read the shown palette now, before launching, so the colour goes to the palette showing
        // at the tap, even if the carousel turns before the coroutine runs.
        val shown = shownId.value
        viewModelScope.launch { saved.addColour(argb, shown) }
    }

    /**
     * Whether adding this colour would change nothing: the target palette already holds it, alpha
     * folded out, or is full. False when there is no target.
     */
    fun addedAlready(argb: Int): Boolean {
        // No add target means nothing would be blocked, so the answer is false.
        val target = SavedColours.addTarget(palettes.value, shownId.value) ?: return false
        // Setting full alpha means, say, 0x80112233 is checked as 0xFF112233, so it matches a
        // palette entry held at full alpha.
        return target.colours.contains(OPAQUE or argb) || target.full
    }

    /** Add a colour to the given palette. */
    fun addTo(paletteId: String, argb: Int) {
        viewModelScope.launch { saved.addColourTo(paletteId, argb) }
    }

    /** Take a colour back off a palette. */
    fun remove(paletteId: String, argb: Int) {
        viewModelScope.launch { saved.removeColour(paletteId, argb) }
    }

    /** Make a fresh palette. */
    fun newPalette() {
        viewModelScope.launch { saved.newPalette() }
    }

    /** Delete a palette. */
    fun delete(paletteId: String) {
        viewModelScope.launch { saved.deletePalette(paletteId) }
    }

    /** Move a palette to the given position in the set. */
    fun move(paletteId: String, index: Int) {
        viewModelScope.launch { saved.movePalette(paletteId, index) }
    }

    /** Turn to the palette [step] along the carousel, wrapping around either end. */
    fun step(step: Int) {
        val all = palettes.value
        // An id no longer in the set counts as the head, so stepping still starts from position 0.
        val at = all.indexOfFirst { it.id == shownId.value }.coerceAtLeast(0)
        // mod, not %, so a negative step wraps to the end: at 0 of 4 palettes, step -1 lands on 3,
        // where % would give -1.
        turnedTo.value = all[(at + step).mod(all.size)].id
    }

    /** The set with the position of [id] in it, the first one when it isn't there. */
    private fun List<ColourPalette>.shownOf(id: String): ShownPalette =
        ShownPalette(this, indexOfFirst { it.id == id }.coerceAtLeast(0))

    private companion object {
        /* Full alpha, so colours compare without their alpha. */
        const val OPAQUE = 0xFF_000000.toInt()
    }
}
