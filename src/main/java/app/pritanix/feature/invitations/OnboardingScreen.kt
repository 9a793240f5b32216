/*
 * Renders the account entry flow: OnboardingScreen collects OnboardingViewModel's UI state and
 * shows either VerifyEmailContent, while an address awaits confirmation, or the sign-up / log-in
 * form in OnboardingContent, passing user events back to view-model methods. Both content
 * composables hold no state of their own and read only the OnboardingUiState passed in, so each
 * new state emission recomposes labels, errors and busy indicators. While the keyboard is closed,
 * shrinkToFit scales the form down, to no less than MIN_FIT_SCALE, so it can fit short screens;
 * with the keyboard open it keeps full size and scrolls.
 */
package app.pritanix.feature.invitations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R as RCore
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTextAction
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiWordmark
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Sign-up / log-in screen. While [OnboardingUiState.verifyingEmail] is set it shows the email
 * verification step instead, and it calls [onRegistered] once the state reports a registration.
 */
@Composable
fun OnboardingScreen(
    onRegistered: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    // Collection is lifecycle-aware, so state updates stop flowing while the screen is below the
    // started state and resume with the latest value afterwards.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on the flag, so the effect restarts only when registered changes; onRegistered fires
    // once per switch to true, not on every recomposition.
    LaunchedEffect(state.registered) {
        // A restart with registered false does nothing, so the callback runs only for the true
        // case.
        if (state.registered) onRegistered()
    }

    // While an address awaits verification, the verify step replaces the whole form; the early
    // return keeps OnboardingContent out of composition until verifyingEmail is null again.
    state.verifyingEmail?.let { email ->
        VerifyEmailContent(
            email = email,
            state = state,
            onVerified = viewModel::checkVerified,
            onResend = viewModel::resendVerification,
            onOtherEmail = viewModel::useAnotherEmail,
            modifier = modifier,
        )
        return
    }

    // Captured here because the Google flow runs in a coroutine outside composition and needs the
    // context from this point.
    val context = LocalContext.current
    // The scope is bound to this composition, so a Google pick still in progress is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null when no web client id is set, and a null onGoogle hides the Google section of the
    // form entirely.
    val onGoogle = state.googleWebClientId?.let { webClientId ->
        {
            // The coroutine launches only when googleStarted returns true; a false result leaves
            // the tap with no effect.
            if (viewModel.googleStarted()) {
                scope.launch { pickAndReportGoogleAccount(context, webClientId, viewModel) }
            }
        }
    }

    OnboardingContent(
        state = state,
        onDisplayNameChange = viewModel::onDisplayNameChange,
        onEmailChange = viewModel::onEmailChange,
        onPasswordChange = viewModel::onPasswordChange,
        onTogglePassword = viewModel::togglePasswordVisible,
        onToggleLogin = viewModel::toggleLogin,
        onRegister = viewModel::register,
        modifier = modifier,
        onGoogle = onGoogle,
    )
}

/**
 * The smallest scale [shrinkToFit] applies to the form while the keyboard is closed; content that
 * still doesn't fit at this scale is scrolled instead.
 */
private const val MIN_FIT_SCALE = 0.7f

/**
 * The sign-up / log-in form. Title, subtitle, fields and actions follow [OnboardingUiState.login].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingContent(
    state: OnboardingUiState,
    onDisplayNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onToggleLogin: () -> Unit,
    onRegister: () -> Unit,
    modifier: Modifier = Modifier,
    onGoogle: (() -> Unit)? = null,
) {
    // One flag drives the form: while a request runs, every field, the toggle and both buttons are
    // disabled.
    val busy = state.registering
    // Read during composition, so opening or closing the keyboard recomposes the form and switches
    // its compact sizes and fit scale.
    val keyboardOpen = WindowInsets.isImeVisible
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            // Keep the content clear of the system bars.
            .safeDrawingPadding()
            // Lift the content above the keyboard.
            .imePadding(),
    ) {
        // maxHeight is measured after the system-bar and keyboard padding, so this is the height
        // actually visible above the keyboard, in pixels for shrinkToFit.
        val availableHeight = with(LocalDensity.current) { maxHeight.roundToPx() }
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .shrinkToFit(availableHeight, minScale = if (keyboardOpen) 1f else MIN_FIT_SCALE)
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top gap and wordmark shrink while the keyboard is open to leave more room for
            // the fields above it.
            Spacer(Modifier.height(if (keyboardOpen) 12.dp else 24.dp))
            NibiWordmark(Modifier.height(if (keyboardOpen) 36.dp else 52.dp))

            // Takes up the spare height below the wordmark, and is hidden while the keyboard is open.
            AnimatedVisibility(
                visible = !keyboardOpen,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .then(NoIntrinsicHeight),
            ) {}

            Text(
                stringResource(
                    when {
                        // Login mode picks the sign-in title; any other state shows the sign-up
                        // title.
                        state.login -> RCore.string.onboarding_title_login
                        else -> RCore.string.onboarding_title_signup
                    },
                ),
                modifier = Modifier
                    .padding(top = 24.dp)
                    .semantics { heading() },
                color = NibiColors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                stringResource(
                    when {
                        // The reauthenticate subtitle needs login mode as well; in sign-up mode
                        // the reauthenticating flag has no visible effect.
                        state.login && state.reauthenticating -> RCore.string.onboarding_subtitle_reauthenticate
                        state.login -> RCore.string.onboarding_subtitle_login
                        else -> RCore.string.onboarding_subtitle_signup
                    },
                ),
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                color = NibiColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Even 12dp gaps between the fields.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only sign-up asks for a display name.
                if (!state.login) {
                    NibiTextField(
                        value = state.displayName,
                        onValueChange = onDisplayNameChange,
                        label = stringResource(RCore.string.onboarding_display_name),
                        leadingIcon = NibiIcons.user,
                        enabled = !busy,
                        error = state.nameError?.asString(),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next,
                        ),
                    )
                }
                // Email and password turn autocorrect off so the keyboard does not rewrite
                // addresses or secrets.
                NibiTextField(
                    value = state.email,
                    onValueChange = onEmailChange,
                    label = stringResource(RCore.string.onboarding_email),
                    leadingIcon = NibiIcons.mail,
                    enabled = !busy,
                    error = state.emailError?.asString(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        autoCorrectEnabled = false,
                    ),
                )
                // ImeAction.Done marks the password as the last field; Next on the fields before
                // it moves focus down the column.
                NibiTextField(
                    value = state.password,
                    onValueChange = onPasswordChange,
                    label = stringResource(RCore.string.onboarding_password),
                    leadingIcon = NibiIcons.lock,
                    enabled = !busy,
                    isPassword = true,
                    showPassword = state.passwordVisible,
                    onTogglePasswordVisibility = onTogglePassword,
                    // Sign-up only: shows the password rule before the form is submitted.
                    helper = if (state.login) null else
                        stringResource(RCore.string.onboarding_password_helper),
                    error = state.passwordError?.asString(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                        autoCorrectEnabled = false,
                    ),
                )
            }

            // A polite live region makes screen readers announce the error when it appears without
            // taking focus.
            state.errorMessage?.let {
                Text(
                    it.asString(),
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = NibiColors.danger,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // This button stays disabled while busy either way, but its spinner and wait label
            // appear only for a non-Google request, leaving the Google button to show loading for
            // its own flow.
            NibiPrimaryButton(
                text = when {
                    // Checked first, so a running request overrides the mode label; for example
                    // login with registering true and viaGoogle false reads as the wait text.
                    busy && !state.viaGoogle -> stringResource(RCore.string.onboarding_please_wait)
                    state.login -> stringResource(RCore.string.onboarding_sign_in)
                    else -> stringResource(RCore.string.onboarding_create_account)
                },
                onClick = onRegister,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                enabled = !busy,
                loading = busy && !state.viaGoogle,
                shape = RoundedCornerShape(18.dp),
            )

            // Google sign-in, offered only when a web client id is configured.
            if (onGoogle != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(Modifier.weight(1f), color = NibiColors.border)
                Text(
                    stringResource(RCore.string.onboarding_or),
                    Modifier.padding(horizontal = 12.dp),
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                HorizontalDivider(Modifier.weight(1f), color = NibiColors.border)
            }
            NibiSecondaryButton(
                text = stringResource(RCore.string.onboarding_continue_google),
                onClick = onGoogle,
                icon = googleLogo,
                iconTint = Color.Unspecified,
                enabled = !busy,
                loading = busy && state.viaGoogle,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
            }

            // The footer offers switching between sign-up and log-in; its text and action both
            // flip with state.login.
            Row(
                Modifier.padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(
                        if (state.login) RCore.string.onboarding_new_to_nibi
                        else RCore.string.onboarding_have_account,
                    ),
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Disabled while busy so the mode cannot change under a request in progress.
                NibiTextAction(
                    stringResource(
                        if (state.login) RCore.string.onboarding_create_an_account
                        else RCore.string.onboarding_sign_in,
                    ),
                    onClick = onToggleLogin,
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * Shown while the address in [email] awaits confirmation: lets the user check again, resend the
 * verification email, or go back and use another address.
 */
@Composable
fun VerifyEmailContent(
    email: String,
    state: OnboardingUiState,
    onVerified: () -> Unit,
    onResend: () -> Unit,
    onOtherEmail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registering doubles as the busy flag for the verification check and the resend request on
    // this step.
    val busy = state.registering
    Column(
        modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        NibiWordmark(Modifier.height(52.dp))
        // The mascot width is 40% of the column, so it scales with screen width.
        NibiMascot(
            kind = NibiMascotKind.Writing,
            modifier = Modifier
                .padding(top = 36.dp)
                .fillMaxWidth(fraction = 0.4f),
        )
        Text(
            stringResource(RCore.string.verify_title),
            modifier = Modifier
                .padding(top = 32.dp)
                .semantics { heading() },
            color = NibiColors.textPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displaySmall,
        )
        // The address is formatted into the body string so the user sees which mailbox to check.
        Text(
            stringResource(RCore.string.verify_body, email),
            modifier = Modifier.padding(top = 8.dp),
            color = NibiColors.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )

        // An error or the "not verified yet" notice takes precedence over the resend confirmation.
        (state.errorMessage?.asString()
            ?: state.notVerifiedYet.takeIf { it }?.let { stringResource(RCore.string.verify_not_yet) })
            ?.let {
                Text(
                    it,
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = NibiColors.danger,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } ?: run {
            // Reached only when there is no error and notVerifiedYet is false; for example with
            // resent and notVerifiedYet both true, only the not-verified notice is shown.
            if (state.resent) {
                Text(
                    stringResource(RCore.string.verify_resent),
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = NibiColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The label turns to the wait text while busy, matching the loading spinner.
        NibiPrimaryButton(
            text = if (busy) stringResource(RCore.string.onboarding_please_wait)
            else stringResource(RCore.string.verify_done),
            onClick = onVerified,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 28.dp),
            loading = busy,
            shape = RoundedCornerShape(18.dp),
        )
        // Resend is disabled while busy so a second request cannot start during a check or send in
        // flight.
        NibiTextAction(
            text = stringResource(RCore.string.verify_resend),
            onClick = onResend,
            enabled = !busy,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Goes back so the user can enter a different address.
        NibiTextAction(
            text = stringResource(RCore.string.verify_other_email),
            onClick = onOtherEmail,
            enabled = !busy,
            modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
        )
    }
}

/**
 * Scales the content down so it fits [availableHeight]: in at most 12 steps it looks for the
 * largest scale (not below [minScale]) at which the content's minimum intrinsic height, measured
 * at the correspondingly wider width, fits. The content is then measured at the pre-scale size and
 * drawn scaled from the top-left corner.
 */
private fun Modifier.shrinkToFit(availableHeight: Int, minScale: Float): Modifier = layout { measurable, constraints ->
    val width = constraints.maxWidth

    // Starts at full size; with minScale 1f, as when the keyboard is open, the loop exits at once
    // and the content is laid out unscaled.
    var scale = 1f
    // The step cap bounds the number of intrinsic measurements per layout pass even when the
    // content's height barely changes as its width grows.
    for (step in 0 until 12) {
        // Scaling by s means the content is laid out at width / s before drawing, and a wider
        // layout usually wraps into fewer lines, so the height is measured again at that width.
        val naturalHeight = measurable.minIntrinsicHeight((width / scale).roundToInt())
        // Stops once the scaled height fits or the floor is reached; a natural height of 0 always
        // fits, so the division below never sees zero.
        if (naturalHeight * scale <= availableHeight || scale <= minScale) break
        // Example: width 360px, availableHeight 600px, natural height 800px gives 600 / 800 =
        // 0.75; if the content measures 720px at width 480, then 720 × 0.75 = 540 fits and the
        // next pass stops.
        scale = (availableHeight.toFloat() / naturalHeight)
            .coerceAtMost(scale - 0.005f) // always make *some* forward progress
            .coerceAtLeast(minScale)
    }

    // Measure at the pre-scale width/height; only the placement is scaled.
    val placeable = measurable.measure(
        Constraints(
            minWidth = (width / scale).roundToInt(),
            maxWidth = (width / scale).roundToInt(),
            minHeight = (availableHeight / scale).roundToInt(),
        ),
    )
    // Reports the scaled height; when the content still overflows at minScale this exceeds
    // availableHeight, and the enclosing verticalScroll scrolls the rest.
    layout(width, (placeable.height * scale).roundToInt()) {
        // Scaling in the layer changes only drawing, so the pre-scale width times scale lands back
        // at the incoming width, e.g. 480 × 0.75 = 360.
        placeable.placeWithLayer(0, 0) {
            this.scaleX = scale
            this.scaleY = scale
            // With the default centre origin the scaled content would shift inward and upward; the
            // top-left origin keeps it flush with the start of the reported bounds.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
