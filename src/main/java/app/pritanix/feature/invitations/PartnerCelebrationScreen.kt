/*
 * Shows a full-screen celebration once two users become partners, and starts opening their shared
 * conversation. PartneredScreen collects the view model's state and passes the name, the opening
 * flag and an optional failure message down to PartnerCelebrationScreen. Continue and back both
 * call viewModel.open with the peer id. When the state later carries a conversation id, a keyed
 * effect passes it to onOpenConversation. The celebration composable keeps no state of its own
 * apart from a one-shot entrance animation.
 */
package app.pritanix.feature.invitations

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiPrimaryButton

/**
 * Passed as the second format argument of celebration_title, so the translated title can be split
 * where the highlighted word belongs. A translation that itself contains this character would
 * split too early.
 */
private const val WORD_MARK = "\u0000"

/**
 * The "you're partners" celebration — shown once the pair is formed, with the loving mascot.
 * "Continue" opens the shared conversation.
 *
 * [error] (if non-null) swaps the subtitle and button for a failure state.
 */
@Composable
fun PartnerCelebrationScreen(
    name: String,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    opening: Boolean = false,
    error: String? = null
) {
    // Back goes to the same target as Continue; inert while opening.
    BackHandler(enabled = !opening, onBack = onContinue)
    // Entrance progress runs from 0 to 1 and drives the fade and scale below. It is remembered so
    // that recomposition does not reset it to 0.
    val entrance = remember { Animatable(0f) }
    // Keyed on Unit, so it runs over 300 ms once each time the screen enters composition.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(300)) }

    Column(
        modifier
            .fillMaxSize()
            .background(NibiColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives this block all the height the button leaves, which keeps the button
        // pinned to the bottom.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .graphicsLayer {
                    // Reading the animated value inside graphicsLayer updates only the drawing
                    // layer on each frame, not the whole composable.
                    alpha = entrance.value
                    // Scale grows from 0.94 at the start to 1.0 at the end; halfway, 0.94 + 0.06 ×
                    // 0.5 = 0.97.
                    val s = 0.94f + 0.06f * entrance.value
                    scaleX = s
                    scaleY = s
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A square box 80% of the width; the glow fills it and the mascot takes 85% of it.
            Box(
                Modifier
                    .fillMaxWidth(0.80f)
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center
            ) {
                // The gradient radius is half the shorter side, so the tint fades to transparent
                // exactly at the box edge.
                Canvas(Modifier.fillMaxSize()) {
                    drawCircle(
                        Brush.radialGradient(
                            listOf(NibiColors.partner.copy(alpha = 0.18f), Color.Transparent),
                            center,
                            size.minDimension / 2f
                        )
                    )
                }
                NibiMascot(
                    NibiMascotKind.Love,
                    Modifier.fillMaxWidth(0.85f)
                )
            }

            Spacer(Modifier.height(24.dp))

            // Title split around the marker so the partners word can be highlighted.
            val parts = stringResource(R.string.celebration_title, name, WORD_MARK).split(WORD_MARK, limit = 2)
            val word = stringResource(R.string.celebration_partners)
            Text(
                buildAnnotatedString {
                    // If the translation has no marker, split returns a single part. The word is
                    // then appended after the whole title, and the size check below skips the
                    // missing second part.
                    append(parts[0])
                    withStyle(SpanStyle(color = NibiColors.partnerSoft)) { append(word) }
                    // With limit = 2, any later marker stays inside this second part.
                    if (parts.size > 1) append(parts[1])
                },
                Modifier.semantics { heading() },
                color = NibiColors.textPrimary,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(10.dp))

            // A non-null error replaces the subtitle with the caller's message, shown in the
            // danger colour.
            Text(
                if (error == null) {
                    stringResource(R.string.celebration_subtitle)
                } else {
                    error
                },
                color = if (error == null) NibiColors.textSecondary else NibiColors.danger,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Opening wins over error when choosing the label. While opening, the button is disabled
        // and shows loading, so repeated taps cannot call onContinue again.
        NibiPrimaryButton(
            stringResource(
                when {
                    opening -> R.string.celebration_opening
                    error != null -> R.string.common_try_again
                    else -> R.string.celebration_continue
                }
            ),
            onContinue,
            Modifier.fillMaxWidth(),
            enabled = !opening,
            loading = opening
        )
    }
}

/**
 * Route-level wrapper: falls back to a generic partner label for a blank name, asks the
 * view model to open the peer's conversation on continue and navigates once its id is known.
 */
@Composable
internal fun PartneredScreen(
    peerUserId: String,
    name: String,
    onOpenConversation: (conversationId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PartneredViewModel = hiltViewModel()
) {
    // Collection follows the lifecycle, so state updates pause while the screen is not started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Navigate whenever the view model reports a conversation id.
    LaunchedEffect(state.conversationId) {
        // A null id does nothing. Because the effect is keyed on the id, one id navigates only
        // once while it stays in state.
        state.conversationId?.let(onOpenConversation)
    }
    // A blank or whitespace-only name falls back to the generic partner label.
    PartnerCelebrationScreen(
        name = name.ifBlank { stringResource(R.string.celebration_your_partner) },
        onContinue = { viewModel.open(peerUserId) },
        modifier = modifier,
        opening = state.opening,
        error = if (state.failed) stringResource(R.string.celebration_open_failed) else null
    )
}
