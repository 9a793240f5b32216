/*
 * Gathers every icon the app draws as shared ImageVector fields. Most map to Material outlined
 * icons. eraser and sprayCan are drawn by lineIcon as 2-unit round-capped strokes on a 24-unit
 * grid. The capitalised fields at the end reuse the lowercase instances or add a few more Material
 * icons.
 */
package app.pritanix.core.ui.nibi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FormatColorFill
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Highlight
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The app's icon set. Icons are the outlined Material ones where one matches the name, and a
 * plain 24-unit line drawing otherwise. Some icons are also reachable under a capitalised name
 * (Check and check are the same icon); fields, not getters, so both spellings can live here.
 */
object NibiIcons {
    /**
     * Kotlin initialises these fields in declaration order, top to bottom. The capitalised aliases
     * below read these lowercase fields, so they must stay after them.
     */
    @JvmField val x: ImageVector = Icons.Outlined.Close
    @JvmField val plus: ImageVector = Icons.Outlined.Add
    @JvmField val check: ImageVector = Icons.Outlined.Check
    @JvmField val camera: ImageVector = Icons.Outlined.PhotoCamera
    @JvmField val chevronRight: ImageVector = Icons.Outlined.ChevronRight
    /**
     * This is the outline heart; the filled one is HeartFilled further down.
     */
    @JvmField val heart: ImageVector = Icons.Outlined.FavoriteBorder
    @JvmField val image: ImageVector = Icons.Outlined.Image
    @JvmField val imagePlus: ImageVector = Icons.Outlined.AddPhotoAlternate
    @JvmField val link: ImageVector = Icons.Outlined.Link
    @JvmField val pencil: ImageVector = Icons.Outlined.Edit
    @JvmField val share: ImageVector = Icons.Outlined.Share
    @JvmField val trash2: ImageVector = Icons.Outlined.Delete
    @JvmField val users: ImageVector = Icons.Outlined.Group
    @JvmField val user: ImageVector = Icons.Outlined.Person
    @JvmField val userMinus: ImageVector = Icons.Outlined.PersonRemove
    @JvmField val bell: ImageVector = Icons.Outlined.Notifications
    @JvmField val brush: ImageVector = Icons.Outlined.Brush
    @JvmField val copy: ImageVector = Icons.Outlined.ContentCopy
    @JvmField val ellipsis: ImageVector = Icons.Outlined.MoreHoriz
    @JvmField val highlighter: ImageVector = Icons.Outlined.Highlight
    @JvmField val history: ImageVector = Icons.Outlined.History
    @JvmField val lock: ImageVector = Icons.Outlined.Lock
    /**
     * The AutoMirrored icons flip horizontally in right-to-left layouts; the others keep their
     * direction.
     */
    @JvmField val logOut: ImageVector = Icons.AutoMirrored.Outlined.Logout
    @JvmField val mail: ImageVector = Icons.Outlined.Mail
    @JvmField val marker: ImageVector = Icons.Outlined.BorderColor
    @JvmField val paintBucket: ImageVector = Icons.Outlined.FormatColorFill
    @JvmField val penTool: ImageVector = Icons.Outlined.Draw
    @JvmField val pipette: ImageVector = Icons.Outlined.Colorize
    /**
     * Also auto-mirrored, so the arrow reverses its turn in right-to-left layouts.
     */
    @JvmField val rotateCcw: ImageVector = Icons.AutoMirrored.Outlined.RotateLeft
    @JvmField val search: ImageVector = Icons.Outlined.Search
    @JvmField val smartphone: ImageVector = Icons.Outlined.Smartphone
    @JvmField val type: ImageVector = Icons.Outlined.TextFields
    @JvmField val undo2: ImageVector = Icons.AutoMirrored.Outlined.Undo
    @JvmField val eye: ImageVector = Icons.Outlined.Visibility
    @JvmField val eyeOff: ImageVector = Icons.Outlined.VisibilityOff

    /** An eraser block lying at a slant, with the line it rubs out. */
    @JvmField val eraser: ImageVector = lineIcon("eraser") {
        // The closed five-point outline is the eraser block, running from its base at (7, 21) up
        // to the tip at (14, 7) and (20.5, 13.5).
        moveTo(7f, 21f); lineTo(3.5f, 17.5f); lineTo(14f, 7f); lineTo(20.5f, 13.5f); lineTo(13f, 21f); close()
        // This line crosses the block between (8.5, 12.5) and (15, 19) to mark off the rubbing
        // end.
        moveTo(8.5f, 12.5f); lineTo(15f, 19f)
        // The baseline runs from the block's base corner to x 21 along the bottom row.
        moveTo(13f, 21f); lineTo(21f, 21f)
    }

    /** A spray can: body, cap, nozzle and three drops of spray. */
    @JvmField val sprayCan: ImageVector = lineIcon("sprayCan") {
        // The body is an 8-by-12 box from (6, 10) to (14, 22).
        moveTo(6f, 10f); lineTo(14f, 10f); lineTo(14f, 22f); lineTo(6f, 22f); close()
        // The cap is an open 4-wide shape sitting on the body's top edge, so the body's edge
        // closes it.
        moveTo(8f, 10f); lineTo(8f, 6f); lineTo(12f, 6f); lineTo(12f, 10f)
        // The nozzle rises from the cap's centre at x 10, then turns right toward the spray.
        moveTo(10f, 6f); lineTo(10f, 3f); lineTo(13f, 3f)
        // Each 0.01-unit segment with a round cap and a 2-unit stroke draws as a dot about 2 units
        // across. This and the next two lines make the three drops.
        moveTo(17f, 3f); lineTo(17f, 3.01f)
        moveTo(20f, 5f); lineTo(20f, 5.01f)
        moveTo(17f, 7f); lineTo(17f, 7.01f)
    }

    /**
     * Each alias holds the same instance as its lowercase field, so both names compare equal by
     * reference.
     */
    @JvmField val X: ImageVector = x
    @JvmField val Plus: ImageVector = plus
    @JvmField val Check: ImageVector = check
    @JvmField val Camera: ImageVector = camera
    @JvmField val ChevronRight: ImageVector = chevronRight
    @JvmField val Heart: ImageVector = heart
    /**
     * HeartFilled is one of the aliases that has no lowercase counterpart here.
     */
    @JvmField val HeartFilled: ImageVector = Icons.Filled.Favorite
    @JvmField val Image: ImageVector = image
    @JvmField val Link: ImageVector = link
    @JvmField val Pencil: ImageVector = pencil
    @JvmField val Share: ImageVector = share
    @JvmField val Trash2: ImageVector = trash2
    @JvmField val Users: ImageVector = users
    /**
     * Account, MoreVert, ScanQrCode and Sparkle likewise exist only under a capitalised name.
     */
    @JvmField val Account: ImageVector = Icons.Outlined.AccountCircle
    @JvmField val MoreVert: ImageVector = Icons.Outlined.MoreVert
    @JvmField val ScanQrCode: ImageVector = Icons.Outlined.QrCodeScanner
    @JvmField val Sparkle: ImageVector = Icons.Outlined.AutoAwesome
}

/** A 24dp icon of 2-unit round-capped lines, the look of the outlined set. */
private fun lineIcon(name: String, lines: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = lines,
        )
        .build()
