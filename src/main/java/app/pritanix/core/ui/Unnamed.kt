package app.pritanix.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.pritanix.core.R

/** [title], or the "unnamed conversation" text when it is null or blank. */
@Composable
fun orUnnamed(title: String?): String =
    title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.conversation_unnamed)
