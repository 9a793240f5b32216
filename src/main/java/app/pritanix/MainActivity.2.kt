package app.pritanix

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Size of the recents (Overview) icon, in dp. */
private const val RECENTS_ICON_DP = 96f

/**
 * Asks for POST_NOTIFICATIONS when this enters composition, unless it is
 * already granted. A no-op below API 33.
 */
@Composable
private fun RequestNotificationPermission() {
    // SDK_INT never changes while the process runs, so returning before the remember calls keeps
    // this composable's call order stable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* The result is ignored. */ }

    // Keyed on Unit, the check runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
