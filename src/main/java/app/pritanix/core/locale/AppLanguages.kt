package app.pritanix.core.locale

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

/**
 * The per-app language override. A chosen language tag is kept in the app's preferences and
 * applied to each base context in attachBaseContext; with none chosen the system language is used.
 */
object AppLanguages {
    private const val PREFS = "nibi_language"
    private const val KEY_TAG = "tag"

    /** The languages the app offers, as BCP 47 tags. */
    val offered: List<String> = listOf("en")

    /** The chosen tag, or null when the app follows the system. */
    fun chosen(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TAG, null)

    /** Saves [tag] (null for the system language); it takes effect for contexts wrapped after this. */
    fun choose(context: Context, tag: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (tag == null) remove(KEY_TAG) else putString(KEY_TAG, tag)
        }.apply()
    }

    /** [base] with the chosen language applied, or [base] itself when none is chosen. */
    fun wrap(base: Context): Context {
        val tag = chosen(base) ?: return base
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(tag))
        return base.createConfigurationContext(configuration)
    }
}
