/*
 * Stores recently used colours and the user's own colour palettes in one DataStore file. Colours
 * are written as eight-digit hex ARGB values. Palettes are kept as an id-to-slots map in KEY_OWN,
 * and their display order as a comma list in KEY_ORDER. Every change runs inside one edit block:
 * it reads the current palettes through ownOf and arranged and writes back through writeOwn, while
 * the list rules come from SavedColours. An older single-palette value under KEY_CUSTOM is read
 * until the first palette write removes it.
 */
package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.pritanix.domain.drawing.ColourPalette
import app.pritanix.domain.drawing.SavedColours
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Backs the saved colours. */
internal val Context.colourStore by preferencesDataStore(name = "saved_colours")

@Singleton
class SavedColoursStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : SavedColours {

    override val recent: Flow<List<Int>> = context.colourStore.data.map { decode(it[KEY_RECENT]) }

    override val palettes: Flow<List<ColourPalette>> = context.colourStore.data.map(::arranged)

    override suspend fun remember(argb: Int) {
        context.colourStore.edit { prefs ->
            prefs[KEY_RECENT] = encode(SavedColours.withRecent(decode(prefs[KEY_RECENT]), argb))
        }
    }

    override suspend fun addColour(argb: Int, shownPaletteId: String): String {
        // Assigned inside the edit block so that the palette id chosen there can be returned once
        // the write completes.
        var target = ""
        context.colourStore.edit { prefs ->
            val own = ownOf(prefs).toMutableMap()
            val existing = SavedColours.addTarget(arranged(prefs), shownPaletteId)
            val id = existing?.id ?: newId()
            target = id
            own[id] = SavedColours.withColour(own[id].orEmpty(), argb)
            writeOwn(prefs, own)
            // A null target means a new palette was created, so its id is appended to the order;
            // an existing palette is already in it.
            if (existing == null) {
                prefs[KEY_ORDER] = (orderOf(prefs) + id).joinToString(",")
            }
        }
        return target
    }

    override suspend fun addColourTo(paletteId: String, argb: Int) {
        context.colourStore.edit { prefs ->
            val own = ownOf(prefs).toMutableMap()
            // Returning from the edit block without changes leaves the file as it was when the id
            // is not one of the user's own palettes.
            val colours = own[paletteId] ?: return@edit
            own[paletteId] = SavedColours.withColour(colours, argb)
            writeOwn(prefs, own)
        }
    }

    override suspend fun removeColour(paletteId: String, argb: Int) {
        context.colourStore.edit { prefs ->
            val own = ownOf(prefs).toMutableMap()
            val colours = own[paletteId] ?: return@edit
            own[paletteId] = SavedColours.withoutColour(colours, argb)
            writeOwn(prefs, own)
        }
    }

    override suspend fun newPalette(): String {
        val id = newId()
        context.colourStore.edit { prefs ->
            val own = ownOf(prefs) + (id to SavedColours.slotted(emptyList()))
            writeOwn(prefs, own)
            prefs[KEY_ORDER] = (orderOf(prefs) + id).joinToString(",")
        }
        return id
    }

    override suspend fun deletePalette(paletteId: String) {
        context.colourStore.edit { prefs ->
            val own = ownOf(prefs)
            // Only the user's own palettes can be deleted; any other id is ignored.
            if (paletteId !in own) return@edit
            writeOwn(prefs, own - paletteId)
            prefs[KEY_ORDER] = orderOf(prefs).filterNot { it == paletteId }.joinToString(",")
        }
    }

    override suspend fun movePalette(paletteId: String, index: Int) {
        context.colourStore.edit { prefs ->
            prefs[KEY_ORDER] = SavedColours.moved(orderOf(prefs), paletteId, index)
                .joinToString(",")
        }
    }

    suspend fun clear() {
        context.colourStore.edit { it.clear() }
    }

    private fun arranged(prefs: Preferences): List<ColourPalette> =
        SavedColours.arrange(prefs[KEY_ORDER].orEmpty().split(',').filter { it.isNotBlank() }, ownOf(prefs))

    // The order is taken from the arranged palettes rather than from the raw KEY_ORDER text, so
    // any caller that writes it back stores the order exactly as arrange produced it.
    private fun orderOf(prefs: Preferences): List<String> = arranged(prefs).map { it.id }

    private fun writeOwn(prefs: MutablePreferences, own: Map<String, List<Int?>>) {
        prefs[KEY_OWN] = encodeOwn(own)
        // Once the legacy key is removed, ownOf reads only KEY_OWN. A legacy palette that ownOf
        // returned survives only through its LEGACY_ID entry in own.
        prefs.remove(KEY_CUSTOM)
    }

    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        private const val EMPTY = "-"
        const val LEGACY_ID = "custom"
        val KEY_RECENT = stringPreferencesKey("recent")
        val KEY_CUSTOM = stringPreferencesKey("custom")
        val KEY_OWN = stringPreferencesKey("own_palettes")
        val KEY_ORDER = stringPreferencesKey("palette_order")

        // A negative Int is formatted as its two's-complement bits, so opaque red 0xFFFF0000
        // becomes "ffff0000".
        fun encode(colours: List<Int>): String = colours.joinToString(",") { "%08x".format(it) }

        // Each value is parsed as a Long, and toInt keeps its low 32 bits, so "ffff0000" becomes
        // the same negative Int again. Entries that are not hex are dropped.
        fun decode(text: String?): List<Int> =
            text.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull(16)?.toInt() }

        /** Falls back to the legacy single-palette key when no own palettes are stored. */
        fun ownOf(prefs: Preferences): Map<String, List<Int?>> {
            // KEY_OWN wins whenever it is present, even if it decodes to an empty map.
            prefs[KEY_OWN]?.let { return decodeOwn(it) }
            val legacy = decode(prefs[KEY_CUSTOM]).take(11)
            return if (legacy.isEmpty()) emptyMap() else mapOf(LEGACY_ID to SavedColours.slotted(legacy))
        }

        // Empty slots are written as EMPTY, so {a=[0xff000000, null]} becomes "a=ff000000,-".
        // Palettes are joined with ';'.
        fun encodeOwn(own: Map<String, List<Int?>>): String =
            own.entries.joinToString(";") { (id, slots) ->
                "$id=" + slots.joinToString(",") { it?.let { c -> "%08x".format(c) } ?: EMPTY }
            }

        // Decoding into a LinkedHashMap keeps the palettes in their stored order.
        fun decodeOwn(text: String): Map<String, List<Int?>> =
            text.split(';').mapNotNull { entry ->
                val id = entry.substringBefore('=', "").trim()
                if (id.isEmpty()) return@mapNotNull null
                val slots = entry.substringAfter('=').split(',')
                    .filter { it.isNotBlank() }
                    .map { item ->
                        val value = item.trim()
                        // An unparseable value becomes an empty slot, just like EMPTY. Blank items
                        // are already filtered out, so "a=" yields no slots before slotted is
                        // applied.
                        if (value == EMPTY) null else value.toLongOrNull(16)?.toInt()
                    }
                        id to SavedColours.slotted(slots)
            }.toMap(LinkedHashMap())
    }
}
