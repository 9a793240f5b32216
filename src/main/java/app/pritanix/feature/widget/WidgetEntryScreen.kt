/*
 * Shows the widget's entry point for one conversation as two stacked cards: one edits the current
 * note and the other starts a new one. If startNew is set, it hands straight off to note creation
 * and renders nothing; otherwise it asks the view model to load and then draws from its uiState.
 * If that state reports nothing to edit, it also hands off to creation. The local choosing flag
 * makes the lower card show the caller's method options, and back dismisses those options before
 * leaving the screen.
 */
package app.pritanix.feature.widget

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.core.ui.nibi.rememberLocalImage
import kotlin.math.hypot

/** Widget entry screen: one card opens the current note for editing, the other adds a new note. */
@Composable
fun WidgetEntryScreen(
    conversationId: String,
    noteId: String?,
    startNew: Boolean,
    onEditNote: (String) -> Unit,
    onNewNote: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Create-note method options; null = skip the options step and add a note directly. */
    newNoteOptions: @Composable ((Modifier) -> Unit)? = null,
    viewModel: WidgetEntryViewModel = hiltViewModel(),
) {
    // startNew asks for an immediate new note; load the note only otherwise.
    LaunchedEffect(conversationId, startNew) {
        // Keyed on conversationId and startNew, so this runs once per combination rather than on
        // every recomposition; a change in either key starts the hand-off or load again.
        if (startNew) onNewNote(conversationId)
        else viewModel.load(conversationId, noteId)
    }
    // startNew already hands off above; nothing to render meanwhile.
    if (startNew) return
    // Collection follows the lifecycle, so updates pause while the screen is below the started
    // state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Nothing to edit: go straight to a new note.
    LaunchedEffect(state.empty) { if (state.empty) onNewNote(conversationId) }

    // Whether the new-note card shows method options instead of the add-note block.
    var choosing by remember { mutableStateOf(false) }
    // Back first collapses the options back to the new-note card, and only a second press calls
    // onBack. Because choosing is a delegated state, the remembered lambda reads its current value
    // at press time.
    val backAction = remember(onBack) { { if (choosing) choosing = false else onBack() } }
    BackHandler(onBack = backAction)
    // With no options composable, a tap creates the note at once. Otherwise it flips choosing,
    // which drives the AnimatedContent target below.
    val onNewClick = remember(newNoteOptions, onNewNote, conversationId) {
        { if (newNoteOptions == null) onNewNote(conversationId) else choosing = true }
    }

    // Insets are applied after the background, so the background colour extends under the system
    // bars while the content stays clear of them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NibiColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Back-only top bar; the two cards carry the content.
        NibiTopBar(onBack = onBack)
        // Both cards get weight 1f here, so they split the height left after the top bar, the 16dp
        // spacer and the bottom padding equally.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            val noteGone = state.conversationGone
            // Editing needs a loaded note id that is neither unavailable nor in a deleted
            // conversation. While loading, the card is disabled even if an id is already known.
            val canEdit = state.noteId != null && !state.unavailable && !state.loading && !noteGone
            val previewPath = state.previewPath
            // The hint shows once loading ends without a note id, or whenever the note or
            // conversation is gone. While still loading with no id, neither hint nor image shows,
            // and the card stays blank.
            val showGone = noteGone || state.unavailable || (!state.loading && state.noteId == null)
            // Losing the whole conversation takes priority over losing just the note, so the
            // conversation message wins when both apply.
            val goneText = stringResource(if (noteGone) R.string.widget_entry_gone else R.string.widget_entry_note_gone)
            // state is read through its delegate, so a tap uses the latest noteId; a null id makes
            // the tap do nothing.
            val onEdit = remember<() -> Unit>(onEditNote) { { state.noteId?.let(onEditNote) } }
            EditCard(
                previewPath = previewPath,
                unavailable = showGone,
                unavailableText = goneText,
                enabled = canEdit,
                onClick = onEdit,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.height(16.dp))
            // Swap the new-note card for the method options in place, rather than navigating away.
            AnimatedContent(
                targetState = choosing && newNoteOptions != null,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    (fadeIn(tween(180)) + scaleIn(initialScale = 0.94f)) togetherWith fadeOut(tween(140))
                },
                label = "widget new note",
            ) { options ->
                if (options) {
                    // The options branch is reached only when newNoteOptions is non-null. The
                    // empty fallback satisfies the type and renders nothing if the options vanish
                    // while the old content animates out.
                    NewNoteOptions(options = newNoteOptions ?: {})
                } else {
                    // Only a deleted conversation disables creation; a missing or unavailable note
                    // still lets the user start a new one.
                    NewCard(enabled = !noteGone, onClick = onNewClick, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}

/** Edit card: the note preview, or a hint when unavailable; tap opens the editor. */
@Composable
private fun EditCard(
    previewPath: String?,
    unavailable: Boolean,
    unavailableText: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same string serves as the visible headline and as the accessibility click label.
    val label = stringResource(R.string.widget_entry_edit)
    // One shape instance feeds both clip and border, so the outline follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(24.dp)
    // A null result, such as when there is no preview path, leaves the card with no image.
    val image = rememberLocalImage(previewPath, 1280)
    // The clip comes before background and clickable, so the surface colour and the press ripple
    // both stay inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(NibiColors.surface)
            .border(1.dp, NibiColors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Preview fills the whole card, cropped.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // This when has no else, so an available note with no decoded image yet draws nothing
            // behind the label.
            when {
                image != null && !unavailable -> Image(
                    bitmap = image,
                    contentDescription = stringResource(R.string.widget_entry_drawing),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Unavailable: centered hint; the label stays top-left.
                unavailable -> Text(
                    text = unavailableText,
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Fading-edge scrim so the headline stays readable over any preview image.
        Text(
            text = label,
            color = NibiColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall.copy(
                shadow = Shadow(color = NibiColors.surface, blurRadius = 12f),
            ),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .clip(RoundedCornerShape(20.dp))
                .drawBehind {
                    // Center-out alpha falloff (transparent at the edges) so no visible scrim boundary.
                    val radius = hypot(size.width / 2f, size.height / 2f).coerceAtLeast(1f)
                    // The radius is half the label's diagonal, so the fade reaches zero exactly at
                    // the corners. For example, a 200×60 px label gives hypot(100, 30) ≈ 104.4 px.
                    // The floor of 1f keeps the radius positive if the text measures zero size.
                    drawRect(
                        brush = Brush.radialGradient(
                            0.0f to NibiColors.surface.copy(alpha = 0.9f),
                            0.45f to NibiColors.surface.copy(alpha = 0.7f),
                            1.0f to NibiColors.surface.copy(alpha = 0f),
                            center = center,
                            radius = radius,
                        ),
                    )
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/** Method options shown in place of the new-note card after tapping it. */
@Composable
private fun NewNoteOptions(options: @Composable (Modifier) -> Unit) {
    // The area scrolls because the caller's options can be taller than the half-screen slot the
    // card occupies.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // Options receive a full-width modifier, so each caller-supplied row spans the card's
        // width.
        options(Modifier.fillMaxWidth())
    }
}

/** New-note card: an "add new note + writing illustration" block; tap to add one. */
@Composable
private fun NewCard(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The label doubles as the accessibility click label, as on the edit card.
    val label = stringResource(R.string.widget_entry_new)
    val shape = RoundedCornerShape(24.dp)
    // alpha is applied last, so a disabled card fades its glow, text and mascot together to 45%.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(NibiColors.surface)
            .border(1.dp, NibiColors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = label, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Soft moss glow behind the illustration.
        Canvas(Modifier.fillMaxSize()) {
            // The glow radius scales with the shorter side. On a 300×400 px card it is 0.55 × 300
            // = 165 px, fading from 12% moss to transparent.
            drawCircle(
                Brush.radialGradient(
                    listOf(NibiColors.moss.copy(alpha = 0.12f), Color.Transparent),
                    center = center,
                    radius = 0.55f * size.minDimension,
                ),
            )
        }
        // Padded 24dp from the top-left corner, the label sits above the mascot, which is pushed
        // 40dp down from centre.
        Text(
            text = label,
            color = NibiColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
        )
        // Writing mascot, centered.
        NibiMascot(
            kind = NibiMascotKind.Writing,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.62f).padding(top = 40.dp),
        )
    }
}
