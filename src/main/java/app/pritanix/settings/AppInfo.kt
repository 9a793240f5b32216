/*
 * Shows a settings card that opens an app-information dialog, which can hand over to a fullscreen
 * licences browser. Two saveable flags in AppInfoSection decide which dialog is shown, and the
 * info dialog's licences button swaps one flag for the other. LicencesDialog loads both licence
 * lists off the main thread and keeps the open licence as a saved id. That id switches its content
 * between LicenceList and LicenceText, which both report the user's choices back through callbacks
 * instead of holding state themselves.
 */
package app.pritanix.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A tappable card which opens a dialog with version information (app version, version code and server)
// and an Open Source Licences button. The licences button opens a fullscreen dialog with two lists of
// licences, each of which can be opened to show its full text.

/** The row that opens the app-information dialog (version, server, licences). */
@Composable
internal fun AppInfoSection() {
    // Saveable, so an open dialog is shown again after the activity is recreated, for example on
    // rotation.
    var showing by rememberSaveable { mutableStateOf(false) }
    // Only set by the info dialog's licences callback, which also clears showing, so the info
    // dialog closes as the licences dialog opens.
    var licences by rememberSaveable { mutableStateOf(false) }

    // Tapping anywhere on the card only raises the flag; the dialog itself is composed further
    // down, outside the card.
    NibiCard(modifier = Modifier.fillMaxWidth().padding(top = 32.dp), onClick = { showing = true }) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(id = R.string.settings_app_info),
                modifier = Modifier.weight(1f),
                color = NibiColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Decorative chevron with no content description, since the text beside it already
            // names the row for accessibility services.
            Icon(
                imageVector = NibiIcons.ChevronRight,
                contentDescription = null,
                tint = NibiColors.textMuted,
            )
        }
    }

    // Each dialog is composed only while its flag is set; its callbacks clear the flag, which
    // removes it from composition.
    if (showing) {
        AppInfoDialog(
            onLicences = {
                showing = false
                licences = true
            },
            onDismiss = { showing = false },
        )
    }
    if (licences) {
        LicencesDialog(onDismiss = { licences = false })
    }
}

@Composable
private fun AppInfoDialog(onLicences: () -> Unit, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the card span the screen minus its own 24dp side
    // padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        NibiCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), shape = RoundedCornerShape(24.dp)) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(id = R.string.app_info_title),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(id = R.string.app_name),
                    modifier = Modifier.padding(top = 4.dp),
                    color = NibiColors.moss,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The version resource is formatted with two arguments, the version name and then
                // the version code.
                Text(
                    text = stringResource(id = R.string.app_info_version, "0.24.0-staging", "24"),
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The server label is lowercased before formatting, so "STAGING" is shown as
                // "staging".
                Text(
                    text = stringResource(id = R.string.app_info_server, "STAGING".lowercase()),
                    color = NibiColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.size(8.dp))
                NibiPrimaryButton(text = stringResource(id = R.string.app_info_licences), onClick = onLicences, modifier = Modifier.fillMaxWidth())
                NibiSecondaryButton(text = stringResource(id = R.string.common_close), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun LicencesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts as null and runs the loader once when the dialog enters composition, on the IO
    // dispatcher so reading the licence data does not block the UI thread. Closing and reopening
    // the dialog loads the data again.
    val sections by produceState<Pair<List<Licence>, List<Licence>>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { loadLicenceSections(context) }
    }
    // Saved across recreation while the sections are not, so after a rotation the sections reload
    // and the same licence is found again by its id.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // The licence whose text is shown, looked up in both lists by its saved id.
    val selected = sections?.let { (bundled, libraries) -> (bundled + libraries).firstOrNull { it.id == openId } }

    // With decorFitsSystemWindows off, the dialog draws edge to edge, and the safeDrawingPadding
    // on the Box below keeps its content clear of the system bars and cutouts.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(NibiColors.background)
                .safeDrawingPadding(),
        ) {
            // The list is shown both when no licence is open and while the sections are still
            // null, since selected stays null until loading finishes.
            if (selected == null) {
                LicenceList(sections = sections, onOpen = { openId = it.id }, onBack = onDismiss)
            } else {
                // Registered only while a licence text is shown, so system back closes the text
                // and returns to the list instead of dismissing the whole dialog.
                BackHandler { openId = null }
                LicenceText(licence = selected, onBack = { openId = null })
            }
        }
    }
}

@Composable
private fun LicenceList(
    sections: Pair<List<Licence>, List<Licence>>?,
    onOpen: (Licence) -> Unit,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The top bar's back arrow dismisses the whole licences dialog.
        NibiTopBar(title = stringResource(id = R.string.licences_title), onBack = onBack, modifier = Modifier.padding(top = 8.dp))
        // Both lists share this one LazyColumn, so their ids are used as keys together and must be
        // distinct across both lists, not just within each.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            item { Spacer(modifier = Modifier.size(8.dp)) }
            // Until loading finishes, the column holds only the top spacer, and no headers or rows
            // are shown.
            if (sections != null) {
                val (bundled, libraries) = sections
                item {
                    Text(
                        text = stringResource(id = R.string.licences_section_assets),
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = NibiColors.moss,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Bundled-asset licences come first. On a duplicate id, the lookup in
                // LicencesDialog also finds the bundled entry first.
                items(bundled, key = { it.id }) { LicenceRow(it, onOpen) }
                item {
                    Text(
                        text = stringResource(id = R.string.licences_section_libraries),
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                        color = NibiColors.moss,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                items(libraries, key = { it.id }) { LicenceRow(it, onOpen) }
                item { Spacer(modifier = Modifier.size(24.dp)) }
            }
        }
    }
}

@Composable
private fun LicenceRow(licence: Licence, onOpen: (Licence) -> Unit) {
    // The 56dp minimum height gives each row a comfortable touch target, and the Button role tells
    // accessibility services the row can be activated.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button) { onOpen(licence) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Version is optional. A name "Foo" with version "1.2" shows "Foo 1.2", and with no
            // version just "Foo".
            Text(
                text = listOfNotNull(licence.name, licence.version).joinToString(" "),
                color = NibiColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The licence name is shown in muted text on a second line under the name and version.
            Text(text = licence.licenceName, color = NibiColors.textMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Icon(imageVector = NibiIcons.ChevronRight, contentDescription = null, tint = NibiColors.textMuted)
    }
}

@Composable
private fun LicenceText(licence: Licence, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The top bar's back clears the open id, the same as system back.
        NibiTopBar(title = licence.name, onBack = onBack, modifier = Modifier.padding(top = 8.dp))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Joins whichever of version and licence name exist with a middle dot. A missing
            // version leaves only the licence name, with no separator.
            Text(
                text = listOfNotNull(licence.version, licence.licenceName).joinToString(" · "),
                modifier = Modifier.padding(vertical = 8.dp),
                color = NibiColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Lets the user select and copy the licence text.
            SelectionContainer {
                // Without a bundled text, point to where the licence can be read online.
                Text(
                    text = licence.text ?: "${stringResource(id = R.string.licences_text_online)}\n${licence.url ?: ""}",
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
            // Keeps the end of long texts clear of the bottom edge when scrolled to the end.
            Spacer(modifier = Modifier.size(32.dp))
        }
    }
}
