@file:JvmName("UiTextKt")

package app.pritanix.core.ui

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalResources

/** Nested [UiText] arguments are resolved; any other argument is passed through unchanged. */
internal fun Any.resolved(resources: Resources): Any =
    if (this is UiText) resolve(resources) else this

/** Resolves this [UiText] against the current composition's resources. */
@Composable
@ReadOnlyComposable
fun UiText.asString(): String {
    // Reading this composition local makes callers recompose and resolve again when the provided
    // resources change.
    val resources = LocalResources.current
    return resolve(resources)
}
