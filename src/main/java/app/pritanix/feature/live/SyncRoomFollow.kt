/*
 * Follows the room through the controller's followRoom and hands every incoming signal to take,
 * which receives the same lock, cursor, applied set and session details on each call.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun syncRoomFollow(
    controller: LiveSessionController,
    session: LiveSession,
    roomOpen: AtomicBoolean,
    knownMembers: AtomicReference<List<LiveMember>>,
    applyLock: Mutex,
    cursor: Ref.LongRef,
    applied: LinkedHashSet<String>,
    scope: CoroutineScope,
    localDeviceId: String,
    localUserId: String,
    ice: IceConfiguration,
    relayOnly: Boolean,
) {
    // knownMembers is read anew for each signal, so a list stored there between signals reaches
    // take; the closing false is the same for every signal.
    controller.followRoom(session, roomOpen, knownMembers) { signal ->
        take(
            applyLock,
            cursor,
            applied,
            controller,
            scope,
            session,
            localDeviceId,
            localUserId,
            ice,
            relayOnly,
            signal,
            knownMembers.get(),
            false,
        )
    }
}
