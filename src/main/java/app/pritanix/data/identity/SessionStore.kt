/*
 * Persists the installation id, the enrollment (Firebase UID, user id, device id) and a
 * reauthentication flag in a preferences DataStore, and exposes them as a Flow of Snapshot values.
 * An in-memory generation counter rises on an account change, on sign-out and on clear. Callers
 * capture a generation and can later mark reauthentication only if no such change happened in
 * between. enrollment() hides the stored enrollment while the flag is set. saveEnrollment clears
 * the flag and makes the installation id equal to the device id.
 */
package app.pritanix.data.identity

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.sessionStore: DataStore<Preferences> by
    preferencesDataStore(name = "nibi_session")

/// One persistent root installation id, one server device, one Firebase UID boundary.
@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : AuthSession {
    data class Snapshot(val installationId: String?, val enrollment: Enrollment?, val needsReauthentication: Boolean)

    // An enrollment appears only when all three ids are stored; a UID without a user id or device
    // id yields null.
    val snapshots: Flow<Snapshot> = context.sessionStore.data.map {
        Snapshot(
            it[KEY_INSTALLATION_ID],
            it[KEY_UID]?.let { uid ->
                val user = it[KEY_USER_ID] ?: return@let null
                val device = it[KEY_DEVICE_ID] ?: return@let null
                Enrollment(uid, user, device)
            },
            it[KEY_NEEDS_REAUTHENTICATION] == true,
        )
    }
    // Held only in memory, so it starts again at zero in each process.
    private val counter = AtomicLong()
    override val generation: Long get() = counter.get()

    override suspend fun enrollment(): Enrollment? =
        snapshots.first().takeIf { !it.needsReauthentication }?.enrollment

    suspend fun lastEnrollment(): Enrollment? = snapshots.first().enrollment

    // Returns an existing id unchanged; otherwise it stores preferred, or a random UUID when
    // preferred is null.
    suspend fun installationId(preferred: String? = null): String {
        snapshots.first().installationId?.let { return it }
        val fresh = preferred ?: UUID.randomUUID().toString()
        context.sessionStore.edit { it[KEY_INSTALLATION_ID] = fresh }
        return fresh
    }

    suspend fun newInstallationId(): String {
        val fresh = UUID.randomUUID().toString()
        context.sessionStore.edit { it[KEY_INSTALLATION_ID] = fresh }
        return fresh
    }

    suspend fun saveEnrollment(enrollment: Enrollment) {
        val previous = lastEnrollment()
        // Only a change of UID or user bumps the generation; re-enrolling the same account with a
        // new device id keeps it.
        if (previous?.firebaseUid != enrollment.firebaseUid || previous?.userId != enrollment.userId)
            counter.incrementAndGet()
        context.sessionStore.edit {
            it[KEY_UID] = enrollment.firebaseUid
            it[KEY_USER_ID] = enrollment.userId
            it[KEY_DEVICE_ID] = enrollment.deviceId
            // The enrollment's device id doubles as the installation id.
            it[KEY_INSTALLATION_ID] = enrollment.deviceId
            it.remove(KEY_NEEDS_REAUTHENTICATION)
        }
    }

    override suspend fun markNeedsReauthentication(generation: Long) {
        if (generation != counter.get()) return
        if (lastEnrollment() == null) return
        // The generation is checked again inside edit, because a sign-out or account change may
        // have bumped the counter while lastEnrollment was being read.
        context.sessionStore.edit { if (generation == counter.get()) it[KEY_NEEDS_REAUTHENTICATION] = true }
    }

    fun beginSignOut() {
        counter.incrementAndGet()
    }

    suspend fun clear() {
        // Invalidate all captured authority before deleting credentials.
        counter.incrementAndGet()
        context.sessionStore.edit { it.clear() }
    }

    private companion object {
        val KEY_INSTALLATION_ID = stringPreferencesKey("installation_id")
        val KEY_UID = stringPreferencesKey("firebase_uid")
        val KEY_USER_ID = stringPreferencesKey("user_id")
        val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        val KEY_NEEDS_REAUTHENTICATION = booleanPreferencesKey("needs_reauthentication")
    }
}
