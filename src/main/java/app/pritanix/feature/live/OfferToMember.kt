/*
 * Sends an offer to one member by handing every argument, unchanged and in the same order, to the
 * controller's offerTo, adding nothing else.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import kotlinx.coroutines.CoroutineScope

internal suspend fun offerToMember(
    controller: LiveSessionController,
    scope: CoroutineScope,
    member: LiveMember,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
) {
    controller.offerTo(scope, member, session, localDeviceId, localUserId, ice, relayOnly)
}
