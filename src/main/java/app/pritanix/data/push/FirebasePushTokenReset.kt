/*
 * Implements PushTokenReset: resync hands off to the injected scheduler's scheduleSync, and rotate
 * suspends until FirebaseMessaging has finished deleting the current token.
 */
package app.pritanix.data.push

import app.pritanix.data.identity.awaitResult
import app.pritanix.data.repository.PushTokenReset

import com.google.firebase.messaging.FirebaseMessaging

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FirebasePushTokenReset @Inject constructor(
    private val scheduler: PushTokenScheduler,
    private val messaging: FirebaseMessaging,
) : PushTokenReset {
    override fun resync() = scheduler.scheduleSync()

    override suspend fun rotate() {
        messaging.deleteToken().awaitResult()
    }
}
