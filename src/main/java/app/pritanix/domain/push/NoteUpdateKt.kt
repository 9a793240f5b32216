/*
 * String constants naming the note event types, shared across the code.
 */
@file:JvmName("NoteUpdateKt")

package app.pritanix.domain.push

const val NOTE_DELIVERED_EVENT = "NOTE_DELIVERED"

const val REVISION_REMOVED_EVENT = "REVISION_REMOVED"

const val NOTE_DELETED_EVENT = "NOTE_DELETED"
