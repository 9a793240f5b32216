package app.pritanix.domain.drawing

import app.pritanix.domain.photo.CanvasBackground
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * One occasion's drawing being composed: an immutable draft that every editing surface works on,
 * with add / undo / redo / clear / erase as pure, undoable edits over its lists.
 *
 * COMMITTED vs PENDING: [committed]/[committedStickers] are the marks inherited from the base
 * drawing. [pending]/[pendingStickers] are what the upcoming save would add. Each layer keeps its
 * own ink/sticker interleaving ([committedOrder], [editOrder]).
 *
 * [seal] marks pending marks as already handed over: they stop counting as unsaved work and drop
 * out of the undo history, and both undo ledgers are emptied.
 */
data class DrawingDraft(
    /** This occasion's background. */
    val background: CanvasBackground = CanvasBackground.Blank,
    /** The id of the live session the pending contributions were drawn under. Nulled when the
     *  pending work is cleared or emptied. */
    val liveSessionId: String? = null,
    /** The room the pending contributions belong to, nulled together with [liveSessionId]. */
    val roomId: String? = null,
    /** The committed ink, inherited from the base drawing, in paint order. */
    val committed: List<Stroke> = emptyList(),
    /** This save's pending ink, oldest → newest. */
    val pending: List<Stroke> = emptyList(),
    /** Committed stickers in the order they were placed (back → front). */
    val committedStickers: List<Sticker> = emptyList(),
    /** The committed ink/sticker interleaving, parallel to [committed] and [committedStickers]. */
    val committedOrder: List<EditKind> = emptyList(),
    /** Pending stickers, oldest → newest. */
    val pendingStickers: List<Sticker> = emptyList(),
    /** The order this save's contributions were applied — one [EditKind] per pending mark. An
     *  empty list is read as ink-before-stickers. */
    val editOrder: List<EditKind> = emptyList(),
    /** What each [undo] step reverses and [redo] replays, oldest first. */
    val undoLog: List<DraftEdit> = emptyList(),
    val redoLog: List<DraftEdit> = emptyList(),
    /**
     * The erase gesture open right now, if any: the sequence it started from, plus the ids it
     * removed and dismissed. Closing it records at most one [DraftEdit.Erased].
     */
    val erasing: EraseGesture? = null,
    /**
     * The pending work removed by [clearPending], kept so a [redo] can bring it back. Null once
     * redone or once a new edit lands.
     */
    val cleared: ClearedContribution? = null,
    /**
     * Ids of strokes from other drawings that this occasion has dismissed. Undoing an erase
     * gesture takes its dismissed ids back out; redoing it puts them back.
     */
    val dismissed: Set<String> = emptySet(),
    /**
     * Ids of pending marks that were already handed over via [seal]. They no longer count as
     * unsaved work and are left out of the undo history.
     */
    val sealed: Set<String> = emptySet(),
) {
    val aspectRatio: CanvasAspectRatio get() = background.aspectRatio

    /** Whether undo has anything to pull back. */
    val canUndo: Boolean get() = history().isNotEmpty()

    /**
     * Parked cleared work makes redo available even with an empty redo log, because redo restores
     * that work before replaying any logged edit.
     */
    val canRedo: Boolean get() = cleared != null || redoLog.isNotEmpty()

    /** Whether any pending mark has not been sealed yet. Committed marks never count. */
    val hasUnsavedWork: Boolean get() = if (sealed.isEmpty()) {
        pending.isNotEmpty() || pendingStickers.isNotEmpty()
    } else {
        // Sealed marks stay in the pending lists, so unsaved work is judged per id. If every
        // pending mark is sealed, this is false even though pending is non-empty.
        pending.any { it.strokeId !in sealed } || pendingStickers.any { it.stickerId !in sealed }
    }

    /** The strokes that [redo] could still replay as additions, oldest first. Derived from
     *  [redoLog], not stored. */
    val redoable: List<Stroke> get() = redoLog.mapNotNull { ((it as? DraftEdit.Added)?.mark as? Mark.Ink)?.stroke }

    /** The pending contributions in the order they were applied. Without a stored order this
     *  falls back to ink-before-stickers. */
    private fun edits(): List<EditKind> = editOrder.ifEmpty {
        // For example, two strokes and one sticker with no stored order read as [STROKE, STROKE,
        // STICKER].
        List(pending.size) { EditKind.STROKE } + List(pendingStickers.size) { EditKind.STICKER }
    }

    // --- The ONE pending sequence, bridged from the per-kind ledgers -----------------------------
    //
    // Pending ink and pending stickers stay in their own lists, with their cross-kind
    // interleaving held in the order beside them. Everything undoable speaks this one
    // sequence and maps back through [withSequence].

    private fun sequence(): List<Mark> = marksOf(pending, pendingStickers, edits())

    /**
     * The undo ledger normalized against the current pending sequence, with sealed marks left
     * out of that sequence. [canUndo] and every undo/redo step read this view.
     */
    private fun history(): List<DraftEdit> =
        normalized(undoLog, if (sealed.isEmpty()) sequence() else sequence().filterNot { it.id in sealed })

    /** Seals those of [ids] that name pending marks, and empties both undo ledgers and the
     *  cleared work. */
    fun seal(ids: Set<String>): DrawingDraft {
        // Only ids of current pending marks can be sealed. Committed or unknown ids in the
        // argument are dropped.
        val own = (pending.map { it.strokeId } + pendingStickers.map { it.stickerId }).toSet()
        val newSealed = sealed + ids.filter { it in own }
        // Both ledgers are emptied because sealed marks leave the history. An undo or redo
        // recorded before the seal could otherwise bring a handed-over mark back or take it away.
        return copy(undoLog = emptyList(), redoLog = emptyList(), cleared = null, sealed = newSealed)
    }

    // --- Ink ---------------------------------------------------------------------------------

    /** Every stroke currently shown: committed ink under this save's, newest last. */
    val visibleStrokes: List<Stroke> get() = committed + pending

    /** Appends a finished stroke. Empty strokes are ignored — tapping without dragging should
     *  leave neither a dot nor an undo step behind. */
    fun add(stroke: Stroke): DrawingDraft {
        if (stroke.isEmpty()) return this
        // Closing an open erase first records that gesture as its own undo step, so the addition
        // lands after it.
        return closeErase().added(Mark.Ink(stroke))
    }

    // --- Stickers (one edit per placement) ---------------------------------------------------

    fun add(sticker: Sticker): DrawingDraft =
        closeErase().added(Mark.Image(sticker))

    /**
     * Swaps [sticker] in for the pending sticker sharing its id, as ONE undoable edit. An id that
     * matches no pending mark, or an unchanged sticker, leaves the draft as it is.
     */
    fun change(sticker: Sticker): DrawingDraft {
        val open = closeErase()
        val to = Mark.Image(sticker)
        // Only pending marks are searched, so a committed sticker's id leaves the draft unchanged.
        val before = open.sequence().firstOrNull { it.id == to.id } ?: return open
        if (before == to) return open
        // Going through withSequence keeps the changed sticker at its original position in the
        // interleaving.
        val draft = open.withSequence(open.sequence().map { if (it.id == to.id) to else it })
        // The new entry is appended to the normalized history rather than the raw log, so entries
        // for sealed marks do not survive.
        return draft.copy(
            undoLog = open.history() + DraftEdit.Changed(before, to),
            redoLog = emptyList(), cleared = null,
        )
    }

    // --- The ledger ---------------------------------------------------------------------------

    /** Swaps [to] in for the pending mark sharing its id, keeping its position and recording
     *  nothing. */
    private fun swapped(to: Mark): DrawingDraft =
        withSequence(sequence().map { if (it.id == to.id) to else it })

    /** Appends [mark] and records the edit; clears the redo log and any cleared work. */
    private fun added(mark: Mark): DrawingDraft = withSequence(sequence() + mark).copy(
        undoLog = history() + DraftEdit.Added(mark),
        redoLog = emptyList(), cleared = null,
    )

    // --- Undo / redo -------------------------------------------------------------------------

    /** Pulls back the most recent edit, after closing any open erase gesture. */
    fun undo(): DrawingDraft {
        // Undoing in the middle of an erase first records that gesture, so this undo pulls back
        // the gesture itself.
        var open = closeErase()
        val log = open.history()
        val last = log.lastOrNull() ?: return open
        // Added is undone by mark id. Erased puts marks back at their recorded positions and
        // restores the session and room captured when the gesture began. Those may have been
        // nulled when the erase emptied the pending work.
        open = when (last) {
            is DraftEdit.Added -> open.withSequence(open.sequence().filterNot { it.id == last.mark.id }).copy(
                undoLog = log.dropLast(1), redoLog = open.redoLog + last,
            )
            is DraftEdit.Erased -> open.withSequence(open.sequence().restoring(last.removed)).copy(
                liveSessionId = last.liveSessionId, roomId = last.roomId,
                undoLog = log.dropLast(1), redoLog = open.redoLog + last,
                dismissed = open.dismissed - last.dismissed,
            )
            // Put back the face this edit replaced — by mark id, not index.
            is DraftEdit.Changed -> open.swapped(last.before).copy(
                undoLog = log.dropLast(1), redoLog = open.redoLog + last,
            )
        }
        return open
    }

    /** Replays the most recent undone edit, after closing any open erase gesture. Cleared work
     *  is restored first, as pending, in one step. */
    fun redo(): DrawingDraft {
        val open = closeErase()
        // Cleared work takes precedence over the redo log. It is appended after any pending marks
        // that exist now, and keeps the current session or room when none was saved. The undo log
        // is emptied, so the restore is not itself an undo step.
        open.cleared?.let { cleared ->
            return open.copy(
                liveSessionId = cleared.liveSessionId ?: open.liveSessionId,
                roomId = cleared.roomId ?: open.roomId,
                pending = open.pending + cleared.strokes,
                pendingStickers = open.pendingStickers + cleared.stickers,
                editOrder = open.edits() + cleared.order,
                undoLog = emptyList(),
                cleared = null,
            )
        }
        val last = open.redoLog.lastOrNull() ?: return open
        val prev = open.redoLog.dropLast(1)
        // A redone addition is appended at the end of the sequence, not at the position it once
        // held.
        val draft = when (last) {
            is DraftEdit.Added -> open.withSequence(open.sequence() + last.mark)
                .copy(undoLog = open.history() + last, redoLog = prev)
            is DraftEdit.Erased -> {
                val gone = last.removed.map { it.value.id }.toSet()
                // Redoing an erase that leaves nothing pending also forgets the session and room,
                // matching the original erase.
                val next = open.withSequence(open.sequence().filterNot { it.id in gone }).forgettingOccasionIfEmpty()
                // The log is normalized against the sequence after removal, so the replayed Erased
                // entry sits consistently with what is now pending.
                next.copy(
                    undoLog = normalized(open.undoLog + last, next.sequence()),
                    redoLog = prev,
                    dismissed = open.dismissed + last.dismissed,
                )
            }
            // Re-apply the recorded replacement by mark id.
            is DraftEdit.Changed -> open.swapped(last.after).copy(
                undoLog = open.history() + last, redoLog = prev,
            )
        }
        return draft
    }

    /** Clears the pending work — ink AND stickers — parking it in [cleared] so a [redo] can bring
     *  it back. Erase gestures close first. On a draft with sealed marks only the unsealed marks
     *  are cleared (see [clearUnsealed]). */
    fun clearPending(): DrawingDraft =
        closeErase().let { draft ->
            if (draft.sealed.isNotEmpty()) return draft.clearUnsealed()
            // With nothing pending, the draft comes back unchanged, including its undo and redo
            // logs.
            if (draft.pending.isEmpty() && draft.pendingStickers.isEmpty()) return draft
            draft.copy(
                liveSessionId = null, roomId = null,
                pending = emptyList(), pendingStickers = emptyList(), editOrder = emptyList(),
                undoLog = emptyList(), redoLog = emptyList(),
                cleared = ClearedContribution(draft.pending, draft.pendingStickers,
                    draft.edits(), draft.liveSessionId, draft.roomId),
            )
        }

    /** [clearPending] on a draft with sealed marks: keeps the sealed marks and parks only the
     *  rest. */
    private fun clearUnsealed(): DrawingDraft {
        // openNow holds the sealed marks, which stay pending. now holds the unsealed ones, which
        // are parked. Unlike clearPending, the session and room are kept because sealed marks
        // remain.
        val (openNow, now) = sequence().partition { it.id in sealed }
        // When every pending mark is sealed, there is nothing to park and the logs are left as
        // they are.
        if (now.isEmpty()) return this
        return withSequence(openNow).copy(
            undoLog = emptyList(), redoLog = emptyList(),
            cleared = ClearedContribution(now.strokes(), now.stickers(), now.order(),
                liveSessionId, roomId))
    }

    // --- Erase (one gesture = one undo step) -------------------------------------------------

    /** Begins an erase gesture: snapshots the whole pending sequence. No-op while one is open. */
    fun beginErase(): DrawingDraft =
        if (erasing != null) this
        else copy(erasing = EraseGesture(
            sequence(), liveSessionId, roomId,
        ))

    /**
     * Ends the erase gesture and records ONE [DraftEdit.Erased] with the removed marks at their
     * original positions — or nothing, if the gesture neither removed nor dismissed anything.
     */
    fun endErase(): DrawingDraft {
        val gesture = erasing ?: return this
        // A mark removed during the gesture and then re-added before it closed is still present,
        // so it is not recorded as erased.
        val remaining = (pending.map { it.strokeId } + pendingStickers.map { it.stickerId }).toSet()
        // Only marks that were there when the gesture began and are gone now count as erased.
        val removed = gesture.before.withIndex().filter { it.value.id in gesture.removedIds && it.value.id !in remaining }
        // A gesture that removed and dismissed nothing closes without adding an undo step.
        if (removed.isEmpty() && gesture.dismissedIds.isEmpty()) return copy(erasing = null)
        // The session and room come from the gesture's start, because removing may have nulled
        // them on the live draft.
        val record = DraftEdit.Erased(removed, gesture.liveSessionId, gesture.roomId, gesture.dismissedIds)
        return copy(
            undoLog = normalized(undoLog + record, sequence()),
            erasing = null,
        )
    }

    /**
     * Erases the pending strokes touching [at] within [radius]. Auto-begins and ends a gesture if
     * none is open.
     */
    fun erase(at: NormalizedPoint, radius: Float): DrawingDraft {
        // A one-off erase opens and closes its own gesture, so a single tap is exactly one undo
        // step.
        if (erasing == null) return beginErase().erase(at, radius).endErase()
        // Only pending ink is hit-tested. Stickers and committed strokes are never erased here.
        val touched = pending.filter { it.touches(at, radius) }.map { it.strokeId }.toSet()
        return removing(touched)
    }

    /** Drops every pending mark named in [ids] (ink AND stickers) in one gesture. Ids that
     *  aren't pending are ignored. Auto-begins a gesture, mirroring the tap path. */
    fun removeMarks(ids: Set<String>): DrawingDraft {
        if (erasing == null) return beginErase().removeMarks(ids).endErase()
        // Ids that name no pending mark are dropped before they reach the gesture's removed ids.
        val own = (pending.map { it.strokeId } + pendingStickers.map { it.stickerId }).toSet()
        return removing(ids.filter { it in own }.toSet())
    }

    /**
     * Dismisses the [handedOver] strokes touching [at] within [radius]. They are not erased here,
     * only added to [dismissed].
     */
    fun eraseHandedOver(handedOver: List<Stroke>, at: NormalizedPoint, radius: Float): DrawingDraft {
        val touched = handedOver.filter { it.touches(at, radius) }.map { it.strokeId }.toSet()
        return dismiss(touched)
    }

    /** Adds the not yet dismissed of [ids] to the open gesture and to [dismissed], opening a
     *  gesture on demand. Clears the redo log. */
    fun dismiss(ids: Set<String>): DrawingDraft {
        // Ids already dismissed are skipped, so dismissing them again records nothing.
        val fresh = ids - dismissed
        // The early return happens before a gesture is opened, so an all-repeat dismissal leaves
        // no empty gesture behind.
        if (fresh.isEmpty()) return this
        if (erasing == null) return beginErase().dismiss(fresh).endErase()
        return copy(
            redoLog = emptyList(),
            erasing = erasing.copy(dismissedIds = erasing.dismissedIds + fresh),
            dismissed = dismissed + fresh,
        )
    }

    /** The pending contributions in the order they were applied. */
    val pendingOrder: List<EditKind> get() = edits()

    fun removeStickers(stickerIds: Set<String>): DrawingDraft {
        // Only pending sticker ids are honoured. Ink ids in the set are ignored.
        if (erasing == null) return beginErase().removeStickers(stickerIds).endErase()
        return removing(pendingStickers.map { it.stickerId }.filter { it in stickerIds }.toSet())
    }

    /**
     * Drops the pending marks named in [ids] from the sequence and adds [ids] to the open
     * gesture's removed ids. Clears the redo log and any cleared work.
     */
    private fun removing(ids: Set<String>): DrawingDraft {
        // An empty set leaves the redo log and cleared work intact, so a stroke of the eraser that
        // touches nothing does not cost the user their redo.
        if (ids.isEmpty()) return this
        // Removing the last pending mark also forgets the session and room.
        val draft = withSequence(sequence().filterNot { it.id in ids }).forgettingOccasionIfEmpty()
        // Removed ids accumulate across the whole gesture, so endErase records them all as one
        // step.
        val gesture = erasing?.let { it.copy(removedIds = it.removedIds + ids) }
        return draft.copy(
            redoLog = emptyList(), erasing = gesture, cleared = null,
        )
    }

    /**
     * The session and room are nulled only when both ink and stickers are empty.
     */
    private fun forgettingOccasionIfEmpty(): DrawingDraft =
        if (pending.isEmpty() && pendingStickers.isEmpty()) copy(liveSessionId = null, roomId = null) else this

    /** Closes an open erase gesture so the next edit lands after it. */
    private fun closeErase(): DrawingDraft =
        if (erasing == null) this else endErase()

    /** Splits the sequence back INTO the per-kind ledgers, writing the order too — the one place
     *  the two shapes meet, so they cannot diverge. */
    private fun withSequence(marks: List<Mark>): DrawingDraft = copy(
        pending = marks.strokes(), pendingStickers = marks.stickers(), editOrder = marks.order(),
    )

    // --- The canvas-facing strip --------------------------------------------------------------

    /** Every sticker currently shown: committed under this save's, newest last. */
    val visibleStickers: List<Sticker> get() = committedStickers + pendingStickers

    /** Every mark shown, in paint order — committed marks under this save's. */
    val visibleMarks: List<Mark> get() =
        marksOf(committed, committedStickers, committedOrder) + sequence()

    /** The draft as a [Drawing] with its background and every visible stroke (committed ∪
     *  pending). */
    fun asDrawing(): Drawing = Drawing(background, visibleStrokes)

    /**
     * Re-points the backdrop, allowed only while nothing is drawn yet; returns null otherwise.
     */
    fun withBackground(background: CanvasBackground): DrawingDraft? =
        if (pending.isNotEmpty() || committed.isNotEmpty()
            || pendingStickers.isNotEmpty() || committedStickers.isNotEmpty()) null
        else copy(background = background)

    companion object {
        /**
         * Opens editing of [drawing] as this occasion's committed base, with no live session
         * and nothing pending.
         */
        fun of(drawing: Drawing): DrawingDraft = DrawingDraft(
            background = drawing.background,
            committed = drawing.strokes,
            committedStickers = drawing.stickers,
            committedOrder = drawing.order,
        )
    }
}

/**
 * Compacts the edit log against the unposted marks: drops additions and changes whose mark is
 * neither present nor held by an erasure, and puts an Added for each unlogged unposted mark first.
 */
private fun normalized(log: List<DraftEdit>, unposted: List<Mark>): List<DraftEdit> {
    val present = unposted.map { it.id }.toSet()
    val erased = log.filterIsInstance<DraftEdit.Erased>()
    val held = erased.flatMap { it.removed }.map { it.value.id }.toSet()
    // Keep erasures, and additions or changes whose mark is still present or held by an erasure.
    val kept = log.filter { edit ->
        when (edit) {
            is DraftEdit.Added -> edit.mark.id in present || edit.mark.id in held
            is DraftEdit.Erased -> true
            is DraftEdit.Changed -> edit.after.id in present || edit.after.id in held
        }
    }
    // Unposted marks without an Added entry get one, placed first in draw order.
    val logged = kept.filterIsInstance<DraftEdit.Added>().map { it.mark.id }.toSet()
    val synthesized = unposted.filter { it.id !in logged }.map { DraftEdit.Added(it) }
    return synthesized + kept
}

/** Re-inserts erased marks at their former indices, skipping ids that are already present. */
private fun List<Mark>.restoring(removed: List<IndexedValue<Mark>>): List<Mark> {
    val have = map { it.id }.toSet()
    val result = toMutableList()
    for ((index, mark) in removed.sortedBy { it.index }) {
        // Ascending index order lets earlier restores shift later ones into place; an index past
        // the end appends, e.g. index 5 into two marks lands at 2.
        if (mark.id !in have) result.add(index.coerceAtMost(result.size), mark)
    }
    return result
}

/** Whether [point] lies within [radius] of the stroke's outline. */
fun Stroke.touches(point: NormalizedPoint, radius: Float): Boolean {
    val reach = width / 2f + radius
    // With no points the loop below runs zero times, so an empty stroke never touches.
    if (points.size == 1) return distance(points[0], point) <= reach
    for (index in 0 until points.size - 1) {
        if (distanceToSegment(point, points[index], points[index + 1]) <= reach) return true
    }
    return false
}

private fun distance(a: NormalizedPoint, b: NormalizedPoint): Float =
    hypot(a.x - b.x, a.y - b.y)

private fun distanceToSegment(point: NormalizedPoint, start: NormalizedPoint, end: NormalizedPoint): Float {
    val dx = end.x - start.x
    val dy = end.y - start.y
    // A degenerate segment is a single point.
    if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return distance(start, point)
    // t projects the point onto the segment; clamping keeps the nearest point on it, e.g. (2,1)
    // against (0,0)-(1,0) gives t=2, clamped 1, distance 1.
    val t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / (dx * dx + dy * dy)
    val clamped = max(0f, min(1f, t))
    return hypot(point.x - (start.x + clamped * dx), point.y - (start.y + clamped * dy))
}
