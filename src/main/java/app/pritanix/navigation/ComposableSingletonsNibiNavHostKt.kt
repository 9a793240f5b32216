package app.pritanix.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.pritanix.feature.live.LiveDiagnosticScreen

// Content of the live-diagnostic destination.
internal val liveDiagnosticContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        LiveDiagnosticScreen()
    }
