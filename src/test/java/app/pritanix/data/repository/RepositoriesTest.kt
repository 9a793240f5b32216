/*
 * Pulls each repository out of the app's Hilt component by reflection and runs each test body on
 * the IO dispatcher while the main looper is pumped. The tests read and change server state
 * directly through the backend's Store object. Sign-up goes through the unverified-email refusal
 * before it can enrol. A second person is enrolled over raw HTTP with OkHttp, and the backend base
 * URL is set as a system property before any test runs.
 */
package app.pritanix.data.repository

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.pritanix.NibiApplication
import app.pritanix.TestApp
import app.pritanix.data.identity.DeviceKeyStore
import app.pritanix.data.media.MediaTransfer
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.newEmail
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import stubs.backend.Store

/**
 * The data layer's jobs through the repositories the app's Hilt component builds, against the
 * replacement server on loopback: two people signing up, inviting, sharing conversations, groups,
 * notes and media, and the refusals the callers rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = NibiApplication::class)
class RepositoriesTest {
    /**
     * A getter, so each use reads the application context afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<NibiApplication>()

    /** The app's singleton of type [T], taken from its Hilt component's provider. */
    private inline fun <reified T> singleton(): T {
        val component = app.generatedComponent()
        // The field name is the simple class name with a lowercase first letter plus Provider, so
        // IdentityRepositoryImpl becomes identityRepositoryImplProvider; if the generated
        // component names the field differently, getDeclaredField throws NoSuchFieldException.
        val field = component.javaClass.getDeclaredField(T::class.java.simpleName.replaceFirstChar(Char::lowercase) + "Provider")
        field.isAccessible = true
        return (field.get(component) as javax.inject.Provider<*>).get() as T
    }

    /**
     * Lazy, so the component is read only when a test first touches the repository.
     */
    private val identity by lazy { singleton<IdentityRepositoryImpl>() }
    private val invitations by lazy { singleton<InvitationRepositoryImpl>() }
    private val conversations by lazy { singleton<ConversationRepositoryImpl>() }
    private val groups by lazy { singleton<GroupRepositoryImpl>() }
    private val notes by lazy { singleton<NoteRepositoryImpl>() }
    private val media by lazy { singleton<MediaRepositoryImpl>() }

    /** Runs [block] off the main thread while the main looper (where sign-in tasks complete) turns. */
    private fun <T> pumping(block: suspend CoroutineScope.() -> T): T {
        // The block runs on IO so it can wait on sign-in tasks that only complete when the main
        // looper turns.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Idles the main looper every 5 ms until the job finishes; await then returns the result
        // or rethrows the block's exception.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    /**
     * Throws with the whole result as the message, so a failed step shows its DomainError.
     */
    private fun <T> AppResult<T>.value(): T = (this as? AppResult.Success)?.value ?: throw AssertionError(toString())

    /** Signs a new account up through the app, verifies its address and enrols this device. */
    private suspend fun signUp(name: String, email: String = newEmail(name.lowercase())) = run {
        // The first registration is refused with 403 EMAIL_NOT_VERIFIED; after the address is
        // confirmed, completeVerification enrols the device and the result is paired with the
        // email.
        assertEquals(
            AppResult.Failure(DomainError.Service(403, "EMAIL_NOT_VERIFIED")),
            identity.registerAccount(name, email, PASSWORD),
        )
        FirebaseAuth.confirmEmailVerification(email)
        identity.completeVerification().value() to email
    }

    private fun stroke(id: String) =
        Stroke(id, "", "", Tool.BRUSH, -16777216, 0.01f, listOf(NormalizedPoint(0.1f, 0.1f), NormalizedPoint(0.5f, 0.5f)))

    @Test
    fun friendsShareAConversationAGroupANoteAndMedia() = pumping {
        val (ada, adaEmail) = signUp("Ada")
        assertEquals("Ada", identity.profile().value().displayName)
        // The device enrolled with the app's identity key.
        val key = singleton<DeviceKeyStore>().identityPublicKeyBase64()
        // The key held by the app's DeviceKeyStore singleton must equal the key the server stored
        // for the enrolled device; Store is locked around the read.
        assertEquals(key, synchronized(Store) { Store.devices.getValue(ada.deviceId).publicKey })
        val invitation = invitations.create(RelationshipType.FRIEND).value()
        val group = groups.create("Crew").value()
        // 3000 bytes of a repeating pattern, hashed before upload so the hash can be compared with
        // the server's sha256 and with the downloaded copy.
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val photoHash = MediaTransfer.sha256Of(photo)
        val uploaded = media.upload(photo.path, "image/png", 10, 10).value()
        assertEquals(photoHash, uploaded.sha256)
        identity.signOut().value()

        val (ben, _) = signUp("Ben")
        // The invitation token is the text after the last slash of the invitation URL.
        val token = invitation.url.substringAfterLast('/')
        assertEquals("Ada", invitations.resolve(token).value().inviterDisplayName)
        val accepted = invitations.accept(token).value()
        assertEquals(ada.userId, accepted.peerUserId)
        // Accepting a friend invitation must produce a conversation, and checkNotNull fails
        // otherwise.
        val chat = checkNotNull(accepted.conversationId)
        val direct = conversations.conversations().value().single()
        assertEquals(setOf(ada.userId, ben.userId), direct.members.map { it.userId }.toSet())
        val note = notes.create(chat, null, null).value()
        // Publishing on base sequence 0 yields sequence 1.
        assertEquals(1, notes.publish(note.noteId, 0, listOf(stroke("s1")), emptyList(), null, null, listOf(EditKind.STROKE)).value().sequence)
        identity.signOut().value()

        // Ada signs in again on a wiped device: everything comes back from the server.
        assertEquals(DomainError.Service(401, "INVALID_LOGIN"), (identity.login(adaEmail, "wrong") as AppResult.Failure).error)
        assertEquals(ada.userId, identity.login(adaEmail, PASSWORD).value().userId)
        // Ada sees both her own group and the chat Ben accepted into, and the note's history names
        // Ben as its author.
        assertEquals(setOf(group.conversationId, chat), conversations.conversations().value().map { it.conversationId }.toSet())
        assertEquals(1, notes.notes(chat).value().single().currentSequence)
        val content = notes.reconstruct(note.noteId).value()
        assertEquals(listOf("s1"), content.strokes.map { it.strokeId })
        assertEquals(ben.userId, notes.history(note.noteId).value().single().authorUserId)
        // localCopy returns a path to a downloaded file, and a matching hash shows its bytes equal
        // those uploaded.
        assertEquals(photoHash, MediaTransfer.sha256Of(File(media.localCopy(uploaded.mediaId).value())))
    }

    @Test
    fun serverRefusesDeadInvitationsAStaleBaseAndAnUnknownDevice() = pumping {
        val (ada, email) = signUp("Ada")
        val stranger = enrolOverHttp("stranger${System.nanoTime()}")
        // expiresInSeconds 0 makes the invitation expired as soon as it is created; the token is
        // cut out of the JSON response by string slicing.
        val expired = post("api/v1/invitations", stranger, """{"relationshipType":"FRIEND","expiresInSeconds":0}""")
            .substringAfter("\"token\":\"").substringBefore('"')
        assertEquals(DomainError.Service(410, "INVITATION_EXPIRED"), (invitations.accept(expired) as AppResult.Failure).error)
        val mine = invitations.create(RelationshipType.PARTNER).value()
        invitations.revoke(mine.invitationId).value()
        assertEquals(
            DomainError.Service(410, "INVITATION_REVOKED"),
            (invitations.resolve(mine.url.substringAfterLast('/')) as AppResult.Failure).error,
        )
        // No invitation was accepted, so Ada has no relationships.
        assertEquals(emptyList<Any>(), invitations.relationships().value())

        // Two edits on the same base: one lands, the other is refused as stale.
        val note = notes.create(groups.create("Solo").value().conversationId, null, null).value()
        // Both publishes use base 0 and run concurrently, and coroutineScope waits for both:
        // exactly one succeeds and the other is refused with 409 STALE_BASE.
        val results = coroutineScope {
            listOf("a", "b").map { id ->
                async { notes.publish(note.noteId, 0, listOf(stroke(id)), emptyList(), null, null, listOf(EditKind.STROKE)) }
            }.awaitAll()
        }
        assertEquals(1, results.count { it is AppResult.Success })
        assertTrue(results.any { (it as? AppResult.Failure)?.error == DomainError.Service(409, "STALE_BASE") })

        // A device the server no longer knows is refused and the session asks to sign in again.
        synchronized(Store) { Store.devices.getValue(ada.deviceId).revokedAt = System.currentTimeMillis() }
        assertEquals(DomainError.Service(403, "DEVICE_NOT_REGISTERED"), (identity.profile() as AppResult.Failure).error)
        assertTrue(identity.needsReauthentication.first())
        assertEquals(ada.userId, identity.login(email, PASSWORD).value().userId)
        assertEquals("Ada", identity.profile().value().displayName)
    }

    private val http = OkHttpClient()

    /** The other person: an account enrolled over the server's HTTP API. */
    private fun enrolOverHttp(uid: String): Pair<String, String> {
        // Gets a bearer token for the uid from BackendServer, registers a device with it, and cuts
        // deviceId out of the JSON response.
        val token = BackendServer.tokenFor(uid, "$uid@example.org", uid)
        val body = post("api/v1/accounts/firebase/devices", token to null, """{"installationId":"inst-$uid","identityPublicKey":"k"}""")
        return token to body.substringAfter("\"deviceId\":\"").substringBefore('"')
    }

    /**
     * Sends X-Device-Id only when the pair's second value is non-null; the body is read as a
     * string and the response is closed by use.
     */
    private fun post(path: String, who: Pair<String, String?>, json: String): String =
        http.newCall(
            Request.Builder().url(TestApp.start() + path).header("Authorization", "Bearer ${who.first}")
                .apply { who.second?.let { header("X-Device-Id", it) } }
                .post(json.toRequestBody()).build(),
        ).execute().use { it.body!!.string() }

    companion object {
        private const val PASSWORD = "correct horse battery"

        @BeforeClass
        @JvmStatic
        fun backend() {
            // The app's base-URL setting; set again in case a plain-JVM server test cleared it.
            System.setProperty(BackendServer.URL_PROPERTY, TestApp.start())
        }
    }
}
