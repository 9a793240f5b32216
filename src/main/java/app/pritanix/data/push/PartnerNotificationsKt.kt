@file:JvmName("PartnerNotificationsKt")

package app.pritanix.data.push

import android.net.Uri
import app.pritanix.core.R
import app.pritanix.core.ui.UiText

/**
 * Title + body of the tray notification for a partner event.
 */
internal fun partnerProposedText(event: PartnerProposedEvent): Pair<UiText, UiText> {
    // The same name serves as the title and as the body's format argument.
    val name = nameOrSomeone(event.requesterDisplayName)
    return name to UiText.Res(R.string.notif_partner_proposed, name)
}

internal fun partnerAcceptedText(event: PartnerAcceptedEvent): Pair<UiText, UiText> {
    val name = nameOrSomeone(event.peerDisplayName)
    return name to UiText.Res(R.string.notif_partner_accepted, name)
}

/** Contacts list — where a proposal is accepted, so it's where it lands. */
internal val CONTACTS_URI = "nibi://invite?invitePane=contacts"

internal fun partneredUri(event: PartnerAcceptedEvent): String =
    // Only link to the peer when the event names them; an odd payload with
    // no id falls back to the contacts list rather than a dead link.
    if (event.peerUserId.isBlank()) {
        CONTACTS_URI
    } else {
        // Uri.Builder percent-encodes both query values, so spaces or '&' in a display name cannot
        // break the query.
        Uri.Builder()
            .scheme("nibi")
            .authority("partnered")
            .appendQueryParameter("peerUserId", event.peerUserId)
            .appendQueryParameter("name", event.peerDisplayName)
            .build()
            .toString()
    }
