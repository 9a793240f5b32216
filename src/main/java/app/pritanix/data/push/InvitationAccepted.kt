package app.pritanix.data.push

import app.pritanix.core.R
import app.pritanix.core.ui.UiText

/** Title and body of the notification for an accepted invite. */
fun invitationAcceptedText(event: InvitationAcceptedEvent): Pair<UiText, UiText> {
    // The name is both the title and the argument of the body string.
    val title = nameOrSomeone(event.peerDisplayName)
    // Any other relationshipType, including an empty one, gets the friend wording.
    val body = if (event.relationshipType == "PARTNER") {
        UiText.Res(R.string.notif_invite_partner, title)
    } else {
        UiText.Res(R.string.notif_invite_friend, title)
    }
    return title to body
}
