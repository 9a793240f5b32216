/*
 * Records each tap as a single-point stroke and appends it to the shared stroke list, so a tap
 * leaves a dot.
 */
package app.pritanix.feature.conversations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Ink and width are read on each tap, so a change applies to the next tap without restarting
 * detection.
 */
internal suspend fun PointerInputScope.drawTaps(
    strokes: SnapshotStateList<PictureStroke>,
    ink: MutableIntState,
    width: MutableState<Float>,
) = detectTapGestures(onTap = { at ->
    strokes.add(
        PictureStroke(
            argb = ink.intValue,
            width = width.value,
            points = listOf(at.normalized(size.width)),
        ),
    )
})
