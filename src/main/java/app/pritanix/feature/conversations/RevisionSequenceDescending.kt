/*
 * Sorts revisions by sequence, highest first.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.note.Revision

/** Newest revision first (highest sequence). */
internal class RevisionSequenceDescending : Comparator<Revision> {
    /**
     * The operands are swapped, so a=3 and b=7 returns a positive value and 7 sorts first.
     */
    override fun compare(a: Revision, b: Revision): Int = b.sequence.compareTo(a.sequence)
}
