/*
 * Lets the user configure one home-screen widget instance when the launcher opens it for a given
 * widget id. The result is set to canceled up front and becomes OK only after a successful save. A
 * Compose screen shows the view model's state and forwards select, retry and save actions to it.
 * If that state asks for an account, the main screen opens and this one closes.
 */
package app.pritanix.feature.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.pritanix.core.designsystem.theme.NibiTheme
import app.pritanix.core.designsystem.theme.enableNibiEdgeToEdge
import app.pritanix.core.locale.AppLanguages
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class WidgetConfigurationActivity : Hilt_WidgetConfigurationActivity() {
    /**
     * Stays invalid until onCreate reads it from the launch intent; complete() sends it back to
     * the widget host.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguages.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that back, cancel or any early finish tells the widget host that
        // configuration did not complete.
        setResult(RESULT_CANCELED)
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // With no widget id there is nothing to configure, so the activity closes with the
        // canceled result still set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); return
        }
        enableNibiEdgeToEdge()
        setContent {
            NibiTheme {
                val vm: WidgetConfigurationViewModel = viewModel()
                val state by vm.uiState.collectAsStateWithLifecycle()
                val scope = rememberCoroutineScope()
                val context = LocalContext.current
                // Keyed on needsAccount, so the redirect runs only when that flag changes to true.
                LaunchedEffect(state.needsAccount) {
                    if (state.needsAccount) {
                        context.startActivity(
                            Intent()
                                .setComponent(ComponentName(context.packageName, "app.pritanix.MainActivity"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        )
                        // Finish on the next main-loop turn.
                        android.os.Handler(android.os.Looper.getMainLooper()).post { finish() }
                    }
                }
                WidgetConfigurationContent(
                    state = state,
                    onCancel = ::finish,
                    onSelect = vm::select,
                    onRetry = vm::load,
                    onSave = {
                        scope.launch {
                            // A false result leaves the activity open with the canceled result, so
                            // the user can retry or cancel.
                            val configured = vm.save(appWidgetId)
                            if (configured) complete()
                        }
                    },
                )
            }
        }
    }

    private fun complete() {
        // The host expects the same widget id back in the OK result.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
