package app.pritanix.settings

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Font slug used in the licence file name, paired with the family name shown to the user.
private val CANVAS_FONTS = listOf(
    "amaticsc" to "Amatic SC",
    "bebasneue" to "Bebas Neue",
    "bungee" to "Bungee",
    "caveat" to "Caveat",
    "courierprime" to "Courier Prime",
    "dancingscript" to "Dancing Script",
    "fredoka" to "Fredoka",
    "inter" to "Inter",
    "montserrat" to "Montserrat",
    "pacifico" to "Pacifico",
    "patrickhand" to "Patrick Hand",
    "playfairdisplay" to "Playfair Display",
    "pressstart2p" to "Press Start 2P",
    "righteous" to "Righteous",
)

/**
 * Licences of the fonts, icons and WebRTC that ship as resource files,
 * sorted by name. Entries whose file cannot be read are left out.
 */
fun bundledLicences(
    read: (String) -> String? = ::readResource,
): List<Licence> {
    val ofl = "SIL Open Font License 1.1"
    data class Asset(val id: String, val name: String, val licence: String, val file: String)
    val assets = buildList {
        add(Asset("bundled:Nunito", "Nunito", ofl, "app/pritanix/core/licenses/Nunito-OFL.txt"))
        add(Asset("bundled:Lucide icons", "Lucide icons", "ISC License", "app/pritanix/core/licenses/Lucide-LICENSE.txt"))
        /**
         * Each font's id and name use the family, while the file uses the slug, e.g.
         * "bundled:Amatic SC" reads "OFL-amaticsc.txt".
         */
        CANVAS_FONTS.forEach { (slug, family) ->
            add(Asset("bundled:$family", family, ofl, "app/pritanix/core/drawing/fonts/OFL-$slug.txt"))
        }
    }
    // A missing or unreadable file drops that entry instead of showing an empty licence.
    val bundled = assets.mapNotNull { asset ->
        read(asset.file)?.let {
            Licence(asset.id, asset.name, null, asset.licence, it, null)
        }
    }
    // WebRTC's licence, followed by its notices file when that is present.
    val notices = read("app/pritanix/feature/live/licenses/WebRTC-LICENSE.txt")?.let { licence ->
        val notices = read("app/pritanix/feature/live/licenses/WebRTC-NOTICES.txt")
        // Without the notices file the text is the licence alone; with it, the two are joined by a
        // blank line.
        Licence(
            id = "bundled:webrtc",
            name = "WebRTC and the libraries it links",
            version = null,
            licenceName = "BSD 3-Clause and others",
            text = listOfNotNull(licence, notices).joinToString("\n\n"),
            url = null,
        )
    }
    // Lowercasing keeps the sort case-insensitive, so bundled and listed names interleave
    // alphabetically.
    return (bundled + listOfNotNull(notices)).sortedBy { it.name.lowercase() }
}

/**
 * Builds one [Licence] per entry of the report's `libraries` array, resolving each
 * library's licence keys against the report's `licenses` map. Sorted by name.
 */
fun libraryLicences(json: String): List<Licence> {
    // Malformed JSON, or a root that is not an object, throws here.
    val root = Json.parseToJsonElement(json).jsonObject
    // Without a `licenses` map every library still appears, but with an empty licence name and
    // null text and url.
    val licences = root["licenses"]?.jsonObject ?: emptyMap()
    val libraries = root["libraries"]?.jsonArray ?: emptyList()
    return libraries.map { element ->
        val library = element.jsonObject
        // Keys absent from the map are dropped; sorting by name keeps the joined names and texts
        // in a stable order.
        val terms = (library["licenses"]?.jsonArray ?: emptyList())
            .mapNotNull { licences[it.jsonPrimitive.content] as? JsonObject }
            .sortedBy { it.text("name") }
        // A missing id becomes empty, and the name then falls back to it.
        val id = library.text("uniqueId") ?: ""
        Licence(
            id = id,
            name = library.text("name") ?: id,
            version = library.text("artifactVersion"),
            licenceName = terms.mapNotNull { it.text("name") }.joinToString(", "),
            text = terms.mapNotNull { it.text("content") }.takeIf { it.isNotEmpty() }?.joinToString("\n\n"),
            url = terms.firstNotNullOfOrNull { it.text("url") },
        )
    }.sortedBy { it.name.lowercase() }
}

/** The string value stored under [key], or null if it is missing, not a string, or blank. */
private fun JsonObject.text(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/** Reads a classpath resource as UTF-8 text, or null if it does not exist. */
internal fun readResource(path: String): String? {
    val loader = Licence::class.java.classLoader ?: return null
    return loader.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
}

/** Class-path location of the build's report of the libraries the app ships. */
internal const val LIBRARY_REPORT = "app/pritanix/settings/libraries.json"

/**
 * The licences screen's two lists: the bundled assets, then the libraries from the build's report.
 * A missing or malformed report leaves the libraries list empty.
 */
fun loadLicenceSections(context: Context): Pair<List<Licence>, List<Licence>> {
    val read = { path: String ->
        context.classLoader.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
    }
    val libraries = read(LIBRARY_REPORT)?.let { runCatching { libraryLicences(it) }.getOrNull() }
    return bundledLicences(read) to libraries.orEmpty()
}
