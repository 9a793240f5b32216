/*
 * Checks NibiLinks.parse for three outcomes. Invite and join links keep their slug exactly, while
 * scheme and host match in any case. A join with no segment or only a query, an empty or spaced
 * invite segment, or an overlong segment gives Malformed. Null, foreign schemes, other hosts and
 * an invite link with no path at all give Internal. admits must refuse an intent whose invite
 * segment cannot be decoded and accept an intent with no data.
 */
package app.pritanix.navigation

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NibiLinksTest {
    @Test
    fun validLinksKeepTheirSlugAndHostCaseIsIgnored() {
        assertEquals(NibiLinks.Parsed.Invitation("AbC-1_2.x"), NibiLinks.parse("nibi://invite/AbC-1_2.x"))
        assertEquals(NibiLinks.Parsed.Join("k9"), NibiLinks.parse("NIBI://JOIN/k9"))
    }

    @Test
    fun malformedInviteAndJoinLinksAreRefused() {
        assertEquals(NibiLinks.Parsed.Malformed, NibiLinks.parse("nibi://join"))
        assertEquals(NibiLinks.Parsed.Malformed, NibiLinks.parse("nibi://join?next=/home"))
        assertEquals(NibiLinks.Parsed.Malformed, NibiLinks.parse("nibi://invite/"))
        assertEquals(NibiLinks.Parsed.Malformed, NibiLinks.parse("nibi://invite/a b"))
        // One character over MAX_SEGMENT_LENGTH is enough for the link to be refused.
        assertEquals(NibiLinks.Parsed.Malformed, NibiLinks.parse("nibi://join/" + "a".repeat(NibiLinks.MAX_SEGMENT_LENGTH + 1)))
        assertFalse(NibiLinks.admits(Intent(Intent.ACTION_VIEW, Uri.parse("nibi://invite/%%"))))
    }

    @Test
    fun foreignAndInternalLinksFallThrough() {
        assertEquals(NibiLinks.Parsed.Internal, NibiLinks.parse(null))
        assertEquals(NibiLinks.Parsed.Internal, NibiLinks.parse("https://example.org/invite/x"))
        assertEquals(NibiLinks.Parsed.Internal, NibiLinks.parse("nibi://invite"))
        assertEquals(NibiLinks.Parsed.Internal, NibiLinks.parse("nibi://conversation/c1"))
        assertTrue(NibiLinks.admits(Intent(Intent.ACTION_MAIN)))
    }
}
