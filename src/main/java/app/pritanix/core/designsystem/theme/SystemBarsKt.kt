/*
 * Turns on edge-to-edge drawing with transparent status and navigation bars, both styled for dark
 * content behind them.
 */
package app.pritanix.core.designsystem.theme

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

fun ComponentActivity.enableNibiEdgeToEdge() {
    val transparent = android.graphics.Color.TRANSPARENT
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.dark(transparent),
        navigationBarStyle = SystemBarStyle.dark(transparent),
    )
}
