package app.pritanix.core.ui.nibi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Row content that draws nothing. */
internal val EmptyRowContent: @Composable RowScope.() -> Unit = {}
