package app.pritanix

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import app.pritanix.core.R as CoreR
import app.pritanix.core.designsystem.theme.NibiTheme
import app.pritanix.core.designsystem.theme.enableNibiEdgeToEdge
import app.pritanix.core.locale.AppLanguages
import app.pritanix.core.ui.nibi.NibiConfirmDialog
import app.pritanix.data.push.LiveInviteCoordinator
import app.pritanix.feature.canvas.CameraKeys
import app.pritanix.feature.canvas.stylus.StylusKeys
import app.pritanix.feature.live.LiveSessionController
import app.pritanix.navigation.NibiLinks
import app.pritanix.navigation.NibiNavHost
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Entry point. Shows the icon in Recents before Android 13, restarts the
 * process on sign-out, and routes deep links.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var live: LiveSessionController

    @Inject
    lateinit var liveInvites: LiveInviteCoordinator

    override fun attachBaseContext(newBase: Context) {
        // Wrapping must happen here, before any resources are resolved, so every string uses the
        // chosen language.
        super.attachBaseContext(AppLanguages.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        live.appReturnedToForeground()
    }

    /**
     * Stylus handling gets the first chance at the event, then the camera. Down and up use the
     * same order, so one handler sees both halves of a press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        StylusKeys.dispatch(event) || CameraKeys.dispatch(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        StylusKeys.dispatch(event) || CameraKeys.dispatch(event) || super.onKeyUp(keyCode, event)

    override fun onStop() {
        super.onStop()
        // A configuration change recreates the activity; it is not the
        // user leaving.
        if (!isChangingConfigurations) live.appLeftForeground()
    }

    /**
     * Relaunches the task and kills the process, so no in-memory state
     * survives a sign-out.
     */
    private fun restartProcess() {
        // This clears the task and starts MainActivity as its new root.
        val restart = Intent.makeRestartActivityTask(ComponentName(this, MainActivity::class.java))
        startActivity(restart)
        finishAffinity()
        // The restart intent has already been handed to the system, so killing the process here
        // does not cancel it.
        Runtime.getRuntime().exit(0)
    }

    /**
     * Before Android 13, sets the launcher icon, app label and an opaque
     * primary colour as the Recents task description.
     */
    private fun showIconInRecents() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return

        val icon = ContextCompat.getDrawable(this, R.mipmap.ic_launcher) ?: return
        // 96 dp in pixels; at density 2.75 this gives a 264 by 264 bitmap.
        val size = (96 * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(bitmap))

        val theme = TypedValue()
        getTheme().resolveAttribute(android.R.attr.colorPrimary, theme, true)
        // TaskDescription takes only an opaque primary colour. The top byte of the resolved value
        // is its alpha, so 0xFF6200EE is kept, while 0x806200EE, or a non-colour attribute, falls
        // back to 0.
        @Suppress("DEPRECATION")
        setTaskDescription(
            ActivityManager.TaskDescription(
                applicationInfo.loadLabel(packageManager).toString(),
                bitmap,
                theme.data.takeIf { it.ushr(24) == 0xFF } ?: 0,
            ),
        )
    }

    private fun openDownload() {
        // A failure to open the browser is ignored.
        runCatching {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://staging.draw.example/api/v1/app/download"),
                ),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Anything we don't recognise becomes a plain launcher launch, never a
        // redelivery of the raw intent.
        if (!NibiLinks.admits(intent)) {
            setIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            )
        }

        showIconInRecents()

        // While started, mirror the editor state into the invite coordinator;
        // reset it whenever collection stops.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    live.inEditor.collect(liveInvites::setDrawing)
                } finally {
                    // This runs when the state drops below STARTED and collection is cancelled,
                    // and also if the flow completes or throws.
                    liveInvites.setDrawing(false)
                }
            }
        }

        enableNibiEdgeToEdge()

        setContent {
            NibiTheme {
                val viewModel: MainViewModel = viewModel()
                val startDestination by viewModel.startDestination.collectAsStateWithLifecycle()
                val isRegistered by viewModel.isRegistered.collectAsStateWithLifecycle()
                val signedOut by viewModel.signedOut.collectAsStateWithLifecycle()

                // This is keyed on signedOut, so it runs again only when the value changes, and
                // restarts only when it becomes true.
                LaunchedEffect(signedOut) { if (signedOut) restartProcess() }

                if (isRegistered) {
                    RequestNotificationPermission()
                }

                viewModel.update.collectAsStateWithLifecycle().value?.let { release ->
                    NibiConfirmDialog(
                        title = stringResource(CoreR.string.update_title),
                        body = stringResource(CoreR.string.update_body, release.versionName),
                        confirmLabel = stringResource(CoreR.string.update_confirm),
                        onConfirm = {
                            viewModel.dismissUpdate()
                            openDownload()
                        },
                        onDismiss = viewModel::dismissUpdate,
                        destructive = false,
                        cancelLabel = stringResource(CoreR.string.update_later),
                    )
                }

                // No navigation until the start destination is known.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    startDestination?.let { start ->
                        // A new start destination rebuilds the NavController.
                        key(start) {
                            val controller = rememberNavController()
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(innerPadding)
                                    // A child Scaffold must not receive insets we already
                                    // spent, in any padding mode.
                                    .consumeWindowInsets(innerPadding),
                            ) {
                                // Back at the home destination sends the task to the background
                                // instead of finishing the activity.
                                NibiNavHost(
                                    startDestination = start,
                                    navController = controller,
                                    onLeaveApp = { moveTaskToBack(true) },
                                )
                                // Once registered, route delivered intents into the
                                // current controller; the channel itself stays open.
                                LaunchedEffect(controller, isRegistered) {
                                    if (!isRegistered) return@LaunchedEffect
                                    // This loop suspends until an intent arrives. Intents sent
                                    // before registration stay buffered and are handled once
                                    // isRegistered turns true. A new controller cancels this loop
                                    // and starts another on the same channel.
                                    for (freshIntent in freshIntents) {
                                        controller.handleDeepLink(freshIntent)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent is not called here, so getIntent keeps the launch intent and later intents go only
     * through the channel.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        deliver(intent)
    }

    /**
     * This is initialised in the constructor, so it exists before onCreate or onNewIntent can use
     * it.
     */
    private val freshIntents = Channel<Intent>(Channel.BUFFERED)

    /**
     * Queues the intent for navigation if it is an admitted link.
     */
    fun deliver(intent: Intent) {
        // Only admitted links are queued; anything else is ignored.
        if (!NibiLinks.admits(intent)) return
        // trySend never suspends. When the buffer is full, the intent is dropped rather than
        // blocking onNewIntent.
        freshIntents.trySend(intent)
    }
}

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
