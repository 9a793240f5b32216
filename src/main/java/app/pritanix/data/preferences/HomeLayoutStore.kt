/*
 * Stores the home screen's tile layout in one DataStore preferences file, as four delimited text
 * values plus one integer slot. Reads go through choices, which decodes every value on each
 * emission of the file's data. Each setter runs a single edit that decodes the current text,
 * changes it and encodes it back. The companion's encode and decode pairs are the only code here
 * that handles the text format, so a change to the format must keep each pair matched. Malformed
 * or missing entries decode to nothing rather than failing.
 */
package app.pritanix.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.pritanix.domain.home.HomeLayoutChoices
import app.pritanix.domain.home.HomeLayoutPreferences
import app.pritanix.domain.home.TilePin
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.home.TileSpot
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Backs the home screen's layout. */
internal val Context.homeLayoutStore by preferencesDataStore(name = "home_layout")

/**
 * The home-screen appearance choices kept on the device in DataStore.
 */
@Singleton
class HomeLayoutStore @Inject constructor(@ApplicationContext private val context: Context) :
    HomeLayoutPreferences {

    // Arguments are positional: sizes, pins, partner slot, spots, then automatic sizes, which are
    // decoded from KEY_AUTO_SIZES with the same format as sizes. An absent key decodes to an empty
    // map, and an absent partner slot stays null.
    override val choices: Flow<HomeLayoutChoices> =
        context.homeLayoutStore.data.map { preferences ->
            HomeLayoutChoices(
                decodeSizes(preferences[KEY_SIZES]),
                decodePins(preferences[KEY_PINS]),
                preferences[KEY_PARTNER],
                decodeSpots(preferences[KEY_SPOTS]),
                decodeSizes(preferences[KEY_AUTO_SIZES]),
            )
        }

    override suspend fun setSize(conversationId: String, size: TileSize) {
        // Decoding and re-encoding inside the edit block keeps the read and the write in one
        // DataStore transaction, so a concurrent edit cannot be overwritten between them.
        context.homeLayoutStore.edit { preferences ->
            val sizes = decodeSizes(preferences[KEY_SIZES]) + (conversationId to size)
            preferences[KEY_SIZES] = encodeSizes(sizes)
        }
    }

    override suspend fun setPin(conversationId: String, pin: TilePin?) {
        context.homeLayoutStore.edit { preferences ->
            val pins = decodePins(preferences[KEY_PINS])
            // A null pin removes the conversation's entry; otherwise the new pin replaces any
            // earlier one for that id.
            preferences[KEY_PINS] =
                encodePins(if (pin == null) pins - conversationId else pins + (conversationId to pin))
        }
    }

    override suspend fun setPartnerSlot(slot: Int?) {
        context.homeLayoutStore.edit { preferences ->
            if (slot == null) preferences.remove(KEY_PARTNER) else preferences[KEY_PARTNER] = slot
        }
    }

    // Both stored maps are replaced wholesale, not merged, so any id missing from the new spots or
    // autoSizes is dropped.
    override suspend fun settle(spots: Map<String, TileSpot>, autoSizes: Map<String, TileSize>) {
        // One write for both maps, so they are stored together.
        context.homeLayoutStore.edit { preferences ->
            preferences[KEY_SPOTS] = encodeSpots(spots)
            preferences[KEY_AUTO_SIZES] = encodeSizes(autoSizes)
        }
    }

    /** Removes every stored choice. */
    suspend fun clear() {
        context.homeLayoutStore.edit { it.clear() }
    }

    companion object {
        val KEY_SIZES = stringPreferencesKey("sizes") // "conversationId=size;…"
        val KEY_PARTNER = intPreferencesKey("partner_slot")
        val KEY_PINS = stringPreferencesKey("pins") // "conversationId=page,column,row,pinnedAt;…"
        val KEY_SPOTS = stringPreferencesKey("spots") // "conversationId=page,column,row;…"
        val KEY_AUTO_SIZES = stringPreferencesKey("auto_sizes") // "conversationId=size;…"

        // Entries are joined with ';', an id and its values with '=', values with ','.
        fun encodeSpots(spots: Map<String, TileSpot>): String =
            spots.entries.joinToString(";") { (id, spot) ->
                "$id=${spot.page},${spot.column},${spot.row}"
            }

        /**
         * An entry is kept only if it has a non-empty id before '=' and exactly three integers
         * after it. For example, "a=1,2,3;b=1,x" decodes to just a, at page 1, column 2, row 3. An
         * entry with no '=' gets an empty id and is skipped. Null or empty text gives an empty
         * map, and a repeated id keeps its last entry.
         */
        fun decodeSpots(text: String?): Map<String, TileSpot> =
            (text ?: "").split(';').mapNotNull { entry ->
                val id = entry.substringBefore('=', "").trim()
                val values = entry.substringAfter('=').split(',').map { it.toIntOrNull() }
                if (id.isEmpty() || values.size != 3 || values.any { it == null }) null
                else id to TileSpot(values[0]!!, values[1]!!, values[2]!!)
            }.toMap()

        fun encodePins(pins: Map<String, TilePin>): String =
            pins.entries.joinToString(";") { (id, pin) ->
                "$id=${pin.page},${pin.column},${pin.row},${pin.pinnedAt}"
            }

        fun decodePins(text: String?): Map<String, TilePin> =
            (text ?: "").split(';').mapNotNull { entry ->
                val id = entry.substringBefore('=', "").trim()
                // All four values parse as Long because pinnedAt is stored as one; the first three
                // are then narrowed to Int.
                val values = entry.substringAfter('=').split(',').map { it.toLongOrNull() }
                if (id.isEmpty() || values.size != 4 || values.any { it == null }) null
                else id to TilePin(
                    values[0]!!.toInt(), values[1]!!.toInt(), values[2]!!.toInt(), values[3]!!,
                )
            }.toMap()

        fun encodeSizes(sizes: Map<String, TileSize>): String =
            sizes.entries.joinToString(";") { "${it.key}=${it.value.name}" }

        fun decodeSizes(text: String?): Map<String, TileSize> =
            (text ?: "").split(';').mapNotNull { entry ->
                val id = entry.substringBefore('=', "").trim()
                // The size must match an enum name exactly, with no trimming, while the id is
                // trimmed.
                val size = TileSize.entries.find { it.name == entry.substringAfter('=') }
                if (id.isEmpty() || size == null) null else id to size
            }.toMap()
    }
}
