@file:JvmName("LiveInvitePushKt")

package app.pritanix.data.push

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.live.PendingLiveInvite

/**
 * Title and body text for an invitation notification; only the sender's display
 * name is taken from the invite.
 */
fun liveInviteText(invite: PendingLiveInvite): Pair<UiText, UiText> =
    UiText.Res(R.string.notif_live_invite_title, nameOrSomeone(invite.fromDisplayName)) to
        UiText.Res(R.string.notif_live_invite_body)
