/*
 * Lets the user pick the app language in settings, either the system language or one from
 * AppLanguages.offered. The current choice is read once from AppLanguages.chosen and kept in local
 * state, where null means the system language. Choosing a different entry saves it through
 * AppLanguages.choose and then recreates the activity, so strings are read again in the new
 * language. languageName gives the label for each tag, both in the row and in the menu.
 */
package app.pritanix.settings

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.locale.AppLanguages
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiSectionHeader

/**
 * The app language: the system's, or one the app offers, picked from a menu. A new choice is saved
 * and the activity recreated so every string is read again in that language.
 */
@Composable
fun LanguageSection() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered, so it is read only on first composition; after a choice the local value is
    // updated by hand rather than read again.
    var chosen by remember { mutableStateOf(AppLanguages.chosen(context)) }
    var open by remember { mutableStateOf(false) }
    // The menu always closes, but saving and recreating happen only for a different tag, so
    // picking the current language does nothing more.
    val choose = { tag: String? ->
        open = false
        if (tag != chosen) {
            AppLanguages.choose(context, tag)
            chosen = tag
            // Without an activity, the choice is still saved and the label changes, but the other
            // strings keep their old language until the activity is recreated some other way.
            activity?.recreate()
        }
    }
    NibiSectionHeader(stringResource(R.string.settings_language))
    NibiCard(Modifier.fillMaxWidth()) {
        // The Box gives the DropdownMenu the row's position to anchor to, so the menu opens over
        // that row.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.DropdownList) { open = true }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.settings_language_label),
                    Modifier.weight(1f).padding(end = 12.dp),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    languageName(chosen),
                    color = NibiColors.moss,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The system option comes first and passes null, which is the same value that
                // chosen holds for it.
                DropdownMenuItem(text = { Text(languageName(null)) }, onClick = { choose(null) })
                AppLanguages.offered.forEach { tag ->
                    DropdownMenuItem(text = { Text(languageName(tag)) }, onClick = { choose(tag) })
                }
            }
        }
    }
}

/** The label of a language tag; null is the system language. */
@Composable
private fun languageName(tag: String?): String = when (tag) {
    // "en" has its own string; any other tag is named in its own language by Locale, so "de" is
    // shown as "Deutsch".
    null -> stringResource(R.string.settings_language_system)
    "en" -> stringResource(R.string.settings_language_english)
    else -> java.util.Locale.forLanguageTag(tag).let { it.getDisplayName(it) }
}
