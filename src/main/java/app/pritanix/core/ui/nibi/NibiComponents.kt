/*
 * Compose building blocks in the app's palette: buttons, text field, top bar, cards, avatar,
 * mascot, wordmark, screen frame, section header and skeleton. The three public filled buttons
 * differ only in the colours and border they pass to one private NibiButton, which owns the
 * layout, spinner and disabled look. NibiTopBar places NibiBackButton, and NibiTextField takes its
 * show and hide icons from NibiIcons. Tappable elements keep a minimum of 48dp, and filled buttons
 * 56dp, so they stay usable as touch targets.
 */
package app.pritanix.core.ui.nibi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.pulsingEmphasis

/** Pill shape shared by the filled buttons. */
private val PillShape = RoundedCornerShape(50)

/**
 * The main call to action: a moss pill with dark text. While [loading] it shows a spinner in
 * place of the icon and ignores taps.
 */
@Composable
fun NibiPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    shape: Shape = PillShape,
) {
    // The icon uses onMoss like the text, so it reads on the moss fill.
    NibiButton(
        text, onClick, modifier, enabled, loading, icon, shape,
        container = NibiColors.moss, content = NibiColors.onMoss, iconTint = NibiColors.onMoss, border = null,
    )
}

/** A quieter action: a surface pill with a border, light text and a moss icon. */
@Composable
fun NibiSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    iconTint: Color = NibiColors.moss,
    shape: Shape = PillShape,
) {
    // Only this variant lets the caller change the icon tint; the other two fix it to their text
    // colour.
    NibiButton(
        text, onClick, modifier, enabled, loading, icon, shape,
        container = NibiColors.surface, content = NibiColors.textPrimary, iconTint = iconTint,
        border = BorderStroke(1.dp, NibiColors.border),
    )
}

/** A destructive confirm: a danger-red pill with light text. */
@Composable
fun NibiDangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    shape: Shape = PillShape,
) {
    // Passes null for the icon, so a danger button shows either the spinner or its text alone.
    NibiButton(
        text, onClick, modifier, enabled, loading, null, shape,
        container = NibiColors.danger, content = NibiColors.textPrimary, iconTint = NibiColors.textPrimary, border = null,
    )
}

/**
 * The only button body. All colour, padding, spinner and tap handling for the three filled
 * variants lives here, so a change here changes all of them.
 */
@Composable
private fun NibiButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    shape: Shape,
    container: Color,
    content: Color,
    iconTint: Color,
    border: BorderStroke?,
) {
    // A disabled button keeps its colours at reduced strength; a loading one stays at full
    // strength so the spinner reads as progress, not as unavailable.
    val active = enabled && !loading
    // A disabled button multiplies the container alpha and replaces the content alpha with this
    // value. For example, a container at alpha 0.8 is drawn at 0.36 and the label at 0.45.
    val fade = if (enabled) 1f else 0.45f
    // The Surface gets active rather than enabled, so taps are ignored both while disabled and
    // while loading.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = active,
        shape = shape,
        color = container.copy(alpha = container.alpha * fade),
        contentColor = content.copy(alpha = fade),
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (loading) {
                // The spinner is drawn in content directly, not the faded contentColor, so it
                // stays at full strength even when a button is both loading and disabled.
                CircularProgressIndicator(Modifier.size(20.dp), color = content, strokeWidth = 2.dp)
                // Both branches add the same 10dp gap, so the label sits in the same place whether
                // a spinner or an icon leads it.
                Spacer(Modifier.width(10.dp))
            } else if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconTint)
                Spacer(Modifier.width(10.dp))
            }
            // One line with an ellipsis keeps a long label from making the button taller than its
            // siblings in a row.
            Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A text-only button in moss, for a secondary choice under a primary button. */
@Composable
fun NibiTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The text colour switches to textMuted itself, because this Text sets an explicit colour that
    // would otherwise hide the TextButton's disabled state.
    TextButton(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) NibiColors.moss else NibiColors.textMuted,
        )
    }
}

/** An inline text link, [color] moss unless the caller marks it muted or dangerous. */
@Composable
fun NibiTextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = NibiColors.moss,
) {
    // Clipping before clickable keeps the ripple inside the rounded corners. Padding after
    // clickable keeps the 8dp margins tappable.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = if (enabled) color else NibiColors.textMuted,
        )
    }
}

/**
 * A single-line outlined field. [error] replaces [helper] under the field and colours the
 * outline; with [isPassword] the text is masked unless [showPassword], and an eye toggles it when
 * [onTogglePasswordVisibility] is given.
 */
@Composable
fun NibiTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    helper: String? = null,
    error: String? = null,
    isPassword: Boolean = false,
    showPassword: Boolean = false,
    onTogglePasswordVisibility: (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // An error replaces the helper line. With both null the field has no supporting text.
    val note = error ?: helper
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = NibiColors.textMuted) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = onTogglePasswordVisibility?.takeIf { isPassword }?.let { toggle ->
            {
                // The label names what a tap will do: with the password shown, it offers to hide
                // it. That label serves as both the click label and the icon's description.
                val description = stringResource(
                    if (showPassword) R.string.common_hide_password else R.string.common_show_password,
                )
                Box(
                    Modifier.size(48.dp).clip(CircleShape).clickable(
                        role = Role.Button, onClickLabel = description, onClick = toggle,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The crossed-out eye is drawn while the text is visible, matching the hide
                    // action the tap performs.
                    Icon(if (showPassword) NibiIcons.eyeOff else NibiIcons.eye, contentDescription = description)
                }
            }
        },
        supportingText = note?.let { { Text(it) } },
        isError = error != null,
        visualTransformation =
            if (isPassword && !showPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = NibiColors.textPrimary,
            unfocusedTextColor = NibiColors.textPrimary,
            focusedContainerColor = NibiColors.surface,
            unfocusedContainerColor = NibiColors.surface,
            disabledContainerColor = NibiColors.surface,
            errorContainerColor = NibiColors.surface,
            focusedBorderColor = NibiColors.moss,
            unfocusedBorderColor = NibiColors.border,
            focusedLabelColor = NibiColors.moss,
            unfocusedLabelColor = NibiColors.textSecondary,
            focusedLeadingIconColor = NibiColors.moss,
            unfocusedLeadingIconColor = NibiColors.textSecondary,
            cursorColor = NibiColors.moss,
            focusedSupportingTextColor = NibiColors.textSecondary,
            unfocusedSupportingTextColor = NibiColors.textSecondary,
        ),
    )
}

/** A round back arrow with a 48dp touch target. */
@Composable
fun NibiBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
            tint = NibiColors.textPrimary,
        )
    }
}

/**
 * A screen's top bar: an optional back button, an optional [title] in [titleStyle], and
 * [actions] at the end.
 */
@Composable
fun NibiTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    onBack: (() -> Unit)? = null,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    actions: @Composable RowScope.() -> Unit = EmptyRowContent,
) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back button, a 16dp spacer holds the title's indent. With the row's 4dp
        // padding and the title's own 8dp start, the title starts 28dp in.
        if (onBack != null) NibiBackButton(onBack) else Spacer(Modifier.width(16.dp))
        // weight(1f) gives the title all width left over, which pushes the actions to the end. A
        // null title still takes that space as empty text.
        Text(
            title.orEmpty(),
            modifier = Modifier.weight(1f).padding(start = 8.dp).semantics { heading() },
            style = titleStyle,
            color = NibiColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** A bordered surface card; tappable as a whole when [onClick] is given. */
@Composable
fun NibiCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(20.dp),
    content: @Composable () -> Unit,
) {
    val border = BorderStroke(1.dp, NibiColors.border)
    // Only the clickable Surface overload is focusable and shows a ripple, so a card without
    // onClick stays a plain container.
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = shape, color = NibiColors.surface, border = border) {
            content()
        }
    } else {
        Surface(modifier = modifier, shape = shape, color = NibiColors.surface, border = border) { content() }
    }
}

/** A full-width row of buttons sharing the width, 10dp apart. */
@Composable
fun NibiActionRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Children decide their own widths; giving each weight(1f) makes them share the row equally.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** An icon centred on a round disc; the icon takes about 45% of [size]. */
@Composable
fun NibiIconDisc(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    tint: Color = NibiColors.moss,
    background: Color = NibiColors.surfaceElevated,
    contentDescription: String? = null,
) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
    ) {
        // For example, the default 48dp disc holds a 21.6dp icon, and a 64dp disc holds a 28.8dp
        // icon.
        Icon(icon, contentDescription, Modifier.size(size * 0.45f), tint = tint)
    }
}

/**
 * A round avatar: [avatarBitmap] cropped to the circle, or the first letter of [name] in
 * [onAvatarColor] on [background] while there is no picture.
 */
@Composable
fun NibiAvatar(
    name: String,
    modifier: Modifier = Modifier,
    avatarBitmap: ImageBitmap? = null,
    size: Dp = 40.dp,
    background: Color = NibiColors.mossDeep,
    onAvatarColor: Color = NibiColors.textPrimary,
) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarBitmap != null) {
            // Crop scales the picture to cover the box, and the circle clip trims the overflow.
            Image(avatarBitmap, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(
                name.trim().take(1).uppercase(),
                color = onAvatarColor,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = (size.value * 0.42f).sp),
            )
        }
    }
}

/** The mascot in one of its expressions, scaled to fit [modifier]'s bounds. */
@Composable
fun NibiMascot(kind: NibiMascotKind, modifier: Modifier = Modifier, contentDescription: String? = null) {
    Image(painterResource(kind.res), contentDescription, modifier, contentScale = ContentScale.Fit)
}

/** The "nibi" wordmark, sized by [modifier] (usually a height). */
@Composable
fun NibiWordmark(modifier: Modifier = Modifier) {
    Image(
        painterResource(R.drawable.nibi_wordmark),
        stringResource(R.string.common_nibi_wordmark),
        modifier,
        contentScale = ContentScale.Fit,
    )
}

/** A full screen on the app background, kept clear of the system bars, with [padding] inside. */
@Composable
fun NibiScreen(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 20.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.fillMaxSize().background(NibiColors.background).safeDrawingPadding().padding(padding),
        content = content,
    )
}

/** A section title over a group of cards, with an optional [supporting] line. */
@Composable
fun NibiSectionHeader(title: String, modifier: Modifier = Modifier, supporting: String? = null) {
    Column(modifier.fillMaxWidth().padding(top = 28.dp, bottom = 12.dp)) {
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
            color = NibiColors.textSecondary,
        )
        if (supporting != null) {
            Text(
                supporting,
                modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = NibiColors.textMuted,
            )
        }
    }
}

/** A pulsing placeholder block in [shape], shown while content loads. */
@Composable
fun NibiSkeleton(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(12.dp)) {
    // The clip comes before the background so the fill takes the given shape.
    Box(modifier.pulsingEmphasis().clip(shape).background(NibiColors.surfaceElevated))
}

/** Dismisses on a tap anywhere on a scrim, without a ripple, and keeps taps from passing below. */
fun Modifier.nibiScrimClick(onDismiss: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onDismiss)
