package app.pritanix.feature.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import androidx.annotation.ColorInt
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.io.File
import kotlin.math.min

/**
 * Glance widget that renders the doodle state stored in its preferences.
 */
class DoodleWidget : GlanceAppWidget() {
    /**
     * Exact mode composes the content for each exact size the host reports, not a fixed set of
     * breakpoints.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform widget id of this instance; null when it cannot be resolved.
        val appWidgetId =
            runCatching {
                // Resolved once, outside the composition. A lookup that throws becomes null.
                GlanceAppWidgetManager(context).getAppWidgetId(id)
            }.getOrNull()
        provideContent {
            // Recomposes whenever the widget's stored preferences are updated.
            val state = currentState<Preferences>()
            WidgetBody(
                display = state.widgetDisplay(),
                error = state[WidgetKeys.error],
                appWidgetId = appWidgetId,
            )
        }
    }
}

// Fallback paper colour for a sheet whose top-left corner is not opaque.
private val WidgetSurface = Color(0xFF171C18)
private val Moss = Color(0xFFA6D96A)

// Longest edge, in pixels, of the rendered sheet.
private const val MAX_SHEET_EDGE = 720f
// Longest edge, in pixels, a cached preview is decoded at (before sampling stops).
private const val MAX_PREVIEW_EDGE = 512
private const val CORNER_RADIUS_DP = 16f

/**
 * The widget's entire body: exactly one of the display states. Taps reach the
 * app through deep links, or the configuration activity while unconfigured.
 */
@Composable
internal fun WidgetBody(
    display: WidgetDisplay,
    error: String?,
    appWidgetId: Int? = null,
) {
    val context = LocalContext.current
    val refreshing = context.getString(app.pritanix.core.R.string.widget_setting_up)
    // An error is shown through its mapped string resource, never as the raw text.
    val errorText = error?.let { context.getString(widgetErrorText(it)) }

    when (display) {
        WidgetDisplay.Unconfigured ->
            // Tapping the card starts the picker.
            MascotCard(
                mascot = app.pritanix.core.R.drawable.nibi_mascot_hey,
                text = context.getString(app.pritanix.core.R.string.widget_configure),
                action = appWidgetId?.let { configureAction(context, it) },
            )

        is WidgetDisplay.SettingUp ->
            // A known failure is shown even while setting up.
            MascotCard(
                mascot = app.pritanix.core.R.drawable.nibi_mascot_writing,
                text = errorText ?: refreshing,
                action = appWidgetId?.let { configureAction(context, it) },
            )

        is WidgetDisplay.Ready -> {
            val content = display.content
            // Decode the cached sheet so the widget paints its own paper, edge
            // to edge.
            val bitmap = content.previewPath?.let(::decodePreview)
            // Without a bitmap, the remaining branches depend on whether a note exists and whether
            // an error was reported.
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(sheet(bitmap, LocalSize.current, paperOf(bitmap))),
                    contentDescription = context.getString(
                        app.pritanix.core.R.string.widget_latest_drawing,
                    ),
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .clickable(openAction(content.conversationId, content.noteId)),
                    contentScale = ContentScale.FillBounds,
                )
            } else if (content.noteId == null && error == null) {
                // No preview, no note and no error means nothing has been drawn yet, so the tap
                // starts a new note in this conversation.
                MascotCard(
                    mascot = app.pritanix.core.R.drawable.nibi_mascot_writing,
                    text = context.getString(app.pritanix.core.R.string.widget_no_notes),
                    action = newNoteAction(content.conversationId),
                )
            } else {
                // A pending preview is refreshing, or a real failure is shown. Both
                // open the note rather than starting a new one.
                MascotCard(
                    mascot = app.pritanix.core.R.drawable.nibi_mascot_writing,
                    text = errorText ?: refreshing,
                    action = openAction(content.conversationId, content.noteId),
                )
            }
        }
    }
}

/**
 * Nibi's way of telling you something: the mascot is the lead, the words are the
 * quiet caption under it.
 */
@Composable
private fun MascotCard(
    mascot: Int,
    text: String,
    action: Action?,
) {
    val size = LocalSize.current
    // Scale with the widget, within fixed bounds.
    val mascotSize = (min(size.width.value, size.height.value) * 0.55f).coerceIn(40f, 160f).dp
    Surface(action = action) {
        Image(
            provider = ImageProvider(mascot),
            contentDescription = null,
            modifier = GlanceModifier.size(mascotSize),
            contentScale = ContentScale.Fit,
        )
        // One line, so the caption never pushes the mascot out of a small widget.
        Line(
            text = text,
            modifier = GlanceModifier.padding(top = 6.dp),
            maxLines = 1,
        )
    }
}

/**
 * The background and tap target behind every mascot state.
 */
@Composable
private fun Surface(
    action: Action?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val base = GlanceModifier
        .fillMaxSize()
        .background(ImageProvider(R.drawable.widget_surface))
        .padding(12.dp)
    Column(
        modifier = if (action != null) base.clickable(action) else base,
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
private fun Line(
    text: String,
    modifier: GlanceModifier = GlanceModifier,
    maxLines: Int = 2,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        ),
        maxLines = maxLines,
    )
}

private fun newNoteAction(conversationId: String) =
    view(WidgetLinks.newNote(conversationId))

private fun openAction(
    conversationId: String,
    noteId: String?,
) = view(WidgetLinks.open(conversationId, noteId))

/** Opens a deep link in a new task. */
private fun view(uri: String) = actionStartActivity(
    Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        ),
)

// Explicit component launch; the id travels as the standard appWidgetId extra.
private fun configureAction(
    context: android.content.Context,
    appWidgetId: Int,
): Action = actionStartActivity(
    Intent(context, WidgetConfigurationActivity::class.java)
        .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        ),
)

/**
 * The card's paper: the sheet's top-left pixel when it is fully opaque,
 * otherwise the widget's own colour.
 */
private fun paperOf(sheet: Bitmap): Int {
    val argb = sheet.getPixel(0, 0)
    // Only a fully opaque pixel is used. A translucent corner would make the paper itself
    // see-through.
    return if (android.graphics.Color.alpha(argb) == 0xFF) argb else WidgetSurface.toArgb()
}

/**
 * Renders the sheet onto rounded paper shaped like the widget, scaled to fill
 * and centre-cropped. Returns the source unchanged when the size is empty.
 */
fun sheet(
    source: Bitmap,
    size: DpSize,
    @ColorInt paperArgb: Int,
): Bitmap {
    val wDp = size.width.value
    val hDp = size.height.value
    // An empty size has no aspect ratio to render to, so the sheet is used as is.
    if (wDp <= 0f || hDp <= 0f) return source

    // Scale maps the widget's longer side to MAX_SHEET_EDGE pixels. For 360x180 dp, scale is 2,
    // giving a 720x360 bitmap with a 32 px corner radius.
    val scale = MAX_SHEET_EDGE / maxOf(wDp, hDp)
    // createBitmap rejects zero dimensions, so a very thin widget still gets at least one pixel
    // per edge.
    val width = (wDp * scale).toInt().coerceAtLeast(1)
    val height = (hDp * scale).toInt().coerceAtLeast(1)
    val radius = CORNER_RADIUS_DP * scale

    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    // Paper first, so transparent parts of the sheet show the paper.
    paint.color = paperArgb
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)

    // Scale to fill and centre; SRC_ATOP clips the sheet to the rounded paper.
    val fit = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
    val drawnW = source.width * fit
    val drawnH = source.height * fit
    val left = (width - drawnW) / 2f
    val top = (height - drawnH) / 2f

    // SRC_ATOP draws only where the paper already has alpha, so the paper must be drawn first.
    // Drawn the other way round, the sheet would not be clipped to the rounded corners.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    canvas.drawBitmap(source, null, RectF(left, top, left + drawnW, top + drawnH), paint)
    return out
}

/**
 * Loads the cached sheet for rendering, downsampled by powers of two to at most
 * [MAX_PREVIEW_EDGE] per edge. Null when the file is missing or cannot be decoded.
 */
private fun decodePreview(path: String): Bitmap? {
    val file = File(path)
    if (!file.isFile) return null
    // runCatching also turns decode exceptions and errors into null, on top of decodeFile's own
    // null for unreadable data.
    return runCatching {
        BitmapFactory.decodeFile(
            path,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize(file)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }.getOrNull()
}

private fun sampleSize(file: File): Int {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Halves until both edges fit. For 2000x1500, sample 4 gives 500x375. A 1024 edge stops at 2
    // because 1024 / 2 is not above 512. An undecodable file leaves the bounds at -1, so the
    // sample stays 1.
    while (bounds.outWidth / sample > MAX_PREVIEW_EDGE ||
        bounds.outHeight / sample > MAX_PREVIEW_EDGE
    ) {
        sample *= 2
    }
    return sample
}

/**
 * The configured conversation, read from the instance's preference state.
 * Null when none is stored.
 */
internal suspend fun conversationIdFor(
    context: android.content.Context,
    id: GlanceId,
): String? = getAppWidgetState(
    context,
    PreferencesGlanceStateDefinition,
    id,
)[WidgetKeys.conversationId]
