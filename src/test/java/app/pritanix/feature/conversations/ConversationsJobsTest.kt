/*
 * Wires the app's data layer by hand against BackendServer: network client, database, media and
 * repositories. It then signs up a new account and drives the conversation, group and home view
 * models plus two screens. The people the user shares with act through raw HTTP calls, and the app
 * accepts their invitations through its own repository. View models do their work on the main
 * looper, and sign-in reports there too, so every suspend call goes through onIo, which spins that
 * looper. Each test starts the server in wire and stops it afterwards.
 */
package app.pritanix.feature.conversations

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import app.pritanix.core.R
import app.pritanix.core.environment.AppEnvironment
import app.pritanix.core.environment.AppEnvironmentId
import app.pritanix.data.di.DatabaseModule
import app.pritanix.data.di.NetworkModule
import app.pritanix.data.drawing.LocalStickerStore
import app.pritanix.data.identity.AccountSessionStore
import app.pritanix.data.identity.DeviceKeyStore
import app.pritanix.data.identity.FirebaseAccounts
import app.pritanix.data.identity.SessionStore
import app.pritanix.data.identity.StoredLegacyCredentials
import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.note.InMemoryNoteListFreshness
import app.pritanix.data.note.LiveNotesImpl
import app.pritanix.data.note.LiveNotesStore
import app.pritanix.data.outbox.NoopWidgetRefreshScheduler
import app.pritanix.data.outbox.OutboxScheduler
import app.pritanix.data.photo.LocalPhotoStore
import app.pritanix.data.preferences.HomeLayoutStore
import app.pritanix.data.preferences.MutedConversationsStore
import app.pritanix.data.push.InMemoryNoteUpdateBus
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.FirebaseAuthInterceptor
import app.pritanix.data.repository.AttentionRepositoryImpl
import app.pritanix.data.repository.ConversationRepositoryImpl
import app.pritanix.data.repository.DraftPreviewRepositoryImpl
import app.pritanix.data.repository.DrawingDraftRepositoryImpl
import app.pritanix.data.repository.FriendRepositoryImpl
import app.pritanix.data.repository.GroupRepositoryImpl
import app.pritanix.data.repository.HealthRepositoryImpl
import app.pritanix.data.repository.IdentityRepositoryImpl
import app.pritanix.data.repository.InvitationRepositoryImpl
import app.pritanix.data.repository.LocalConversationRemoval
import app.pritanix.data.repository.LocalStorageRepositoryImpl
import app.pritanix.data.repository.MediaRepositoryImpl
import app.pritanix.data.repository.NewNotePosterImpl
import app.pritanix.data.repository.NoteRepositoryImpl
import app.pritanix.data.repository.OutboxRepositoryImpl
import app.pritanix.data.repository.PartnerRepositoryImpl
import app.pritanix.data.repository.PhotoRepositoryImpl
import app.pritanix.data.repository.PushTokenReset
import app.pritanix.data.repository.StickerRepositoryImpl
import app.pritanix.data.revision.RevisionRenderer
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.identity.LocalDataReset
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The conversation and group jobs through the app's repositories against the replacement server:
 * the signed-in user is the app's own account; the people they share with act on the server directly.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationsJobsTest {
    /**
     * Set by wire from the server's start address; post and home build their URLs on it.
     */
    private lateinit var base: String
    private val http = OkHttpClient()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val io = Dispatchers.IO
    private lateinit var identity: IdentityRepositoryImpl
    private lateinit var media: MediaRepositoryImpl
    private lateinit var conversations: ConversationRepositoryImpl
    private lateinit var invitations: InvitationRepositoryImpl
    private lateinit var groups: GroupRepositoryImpl
    private lateinit var notes: NoteRepositoryImpl
    private lateinit var outbox: OutboxRepositoryImpl
    private lateinit var drafts: DrawingDraftRepositoryImpl
    private lateinit var previews: DraftPreviewRepositoryImpl
    private lateinit var photos: PhotoRepositoryImpl
    private lateinit var friends: FriendRepositoryImpl
    private lateinit var api: ControlPlaneApi
    /**
     * One store per test instance, shared by the conversation and note repositories and every
     * LiveNotesImpl built here, so they all see the same live-note state.
     */
    private val liveNotes = LiveNotesStore()

    /** The compose rule hosts its content in a ComponentActivity, which the app manifest does not list. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // The compose rule at order 1 launches ComponentActivity, so it is registered first.
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Before
    fun wire() {
        // Installed before DeviceKeyStore is built below.
        AndroidKeyStoreStandIn.install()
        // The server starts before the environment and client take its address.
        base = BackendServer.start()
        val env = AppEnvironment(AppEnvironmentId.STAGING, base, null)
        val accounts = FirebaseAccounts(FirebaseAuth.getInstance())
        val session = SessionStore(ctx)
        // The client is built over the same accounts and session objects that identity uses below,
        // so API calls go out as the account identity signs up.
        val client = NetworkModule.provideOkHttpClient(FirebaseAuthInterceptor(accounts, session, env), env)
        api = NetworkModule.provideControlPlaneApi(NetworkModule.provideRetrofit(client, NetworkModule.provideJson(), env))
        val db = DatabaseModule.provideDatabase(ctx)
        // Scheduling a send does nothing, so no scheduled job sends what these tests queue.
        val noSend = object : OutboxScheduler { override fun scheduleSend() {} }
        // The local reset and push token reset do nothing here; only the API, key store, session
        // and caches take part.
        identity = IdentityRepositoryImpl(
            api, DeviceKeyStore(), session,
            StoredLegacyCredentials(DatabaseModule.provideCredentialStore(ctx), AccountSessionStore(ctx)),
            db.profileCacheDao(), db.peerProfileCacheDao(),
            object : LocalDataReset { override suspend fun wipe() {} }, DatabaseModule.provideAppPreferences(ctx), accounts,
            object : PushTokenReset { override fun resync() {}; override suspend fun rotate() {} }, noSend, io,
        )
        // One media cache under filesDir/media, shared by media, previews and notes.
        val cache = MediaCache(File(ctx.filesDir, "media"))
        val transfer = MediaTransfer(NetworkModule.provideUnauthenticatedClient())
        media = MediaRepositoryImpl(api, transfer, cache, io)
        val stickers = LocalStickerStore(ctx)
        previews = DraftPreviewRepositoryImpl(RevisionRenderer(), cache, stickers, db.noteCacheDao(), NoopWidgetRefreshScheduler, db.pendingRevisionDao())
        // The same removal helper is handed to conversations, invitations and groups.
        val removal = LocalConversationRemoval(
            db.conversationCacheDao(), db.noteCacheDao(), db.relationshipCacheDao(), db.drawingDraftDao(),
            db.pendingRevisionDao(), previews, MutedConversationsStore(ctx), NoopWidgetRefreshScheduler, io,
        )
        conversations = ConversationRepositoryImpl(api, db.conversationCacheDao(), db.noteCacheDao(), db.relationshipCacheDao(), removal, io, liveNotes)
        invitations = InvitationRepositoryImpl(
            api, db.conversationCacheDao(), db.noteCacheDao(), db.relationshipCacheDao(), db.invitationCacheDao(), db.syncStateDao(), removal, io,
        )
        groups = GroupRepositoryImpl(api, db.groupCacheDao(), db.conversationCacheDao(), removal, io)
        notes = NoteRepositoryImpl(api, media, transfer, cache, db.noteCacheDao(), StickerRepositoryImpl(stickers, io), RevisionRenderer(), io, liveNotes)
        outbox = OutboxRepositoryImpl(db.pendingRevisionDao(), noSend, io, db)
        drafts = DrawingDraftRepositoryImpl(db.drawingDraftDao(), io)
        photos = PhotoRepositoryImpl(LocalPhotoStore(ctx), io)
        friends = FriendRepositoryImpl(api, io)
        // nanoTime gives each test its own email, and so its own account on the server.
        val email = "ana${System.nanoTime()}@example.test"
        // Registers the account, marks the email verified through FirebaseAuth, then completes
        // verification. Each suspend step runs through onIo.
        onIo { identity.registerAccount("Ana", email, "secret1") }
        FirebaseAuth.confirmEmailVerification(email)
        onIo { identity.completeVerification() }
    }

    /**
     * Stops the server; the next test's wire starts it again.
     */
    @After
    fun stop() = BackendServer.stop()

    /** Someone on the server: their token, device and user ids, and their direct conversation with the app's user. */
    private class Peer(val token: String, val device: String, val userId: String, val conversationId: String)

    /** [uid] enrols on the server and befriends the app's user through an invitation the app accepts. */
    private fun friend(uid: String): Peer {
        // The display name is the uid with its first letter upper-cased, so friend("ben") shows as
        // "Ben", the text the home screen test waits for.
        val token = BackendServer.tokenFor(uid, "$uid@example.test", uid.replaceFirstChar { it.uppercase() })
        // Enrols a device for the peer with installationId i-ben and key k-ben for ben; the answer
        // gives deviceId and userId.
        val enrolled = post("api/v1/accounts/firebase/devices", token, null, """{"installationId":"i-$uid","identityPublicKey":"k-$uid"}""")
        val device = enrolled.getValue("deviceId")
        // The peer creates a FRIEND invitation, and the app accepts its token. The cast and the !!
        // make a failed acceptance or a missing conversation id fail the test at once.
        val invite = post("api/v1/invitations", token, device, """{"relationshipType":"FRIEND"}""").getValue("token")
        val accepted = onIo { invitations.accept(invite) } as AppResult.Success
        return Peer(token, device, enrolled.getValue("userId"), accepted.value.conversationId!!)
    }

    /**
     * The device header is sent only when a device is given. The response status is not checked.
     * Each top-level value becomes its string content, and objects or arrays become an empty
     * string.
     */
    private fun post(path: String, token: String, device: String?, body: String): Map<String, String> {
        val request = Request.Builder().url(base + path).header("Authorization", "Bearer $token")
            .apply { device?.let { header("X-Device-Id", it) } }.post(body.toRequestBody()).build()
        return http.newCall(request).execute().use { response ->
            Json.parseToJsonElement(response.body!!.string()).jsonObject
                .mapValues { (_, value) -> runCatching { value.jsonPrimitive.content }.getOrDefault("") }
        }
    }

    /**
     * Each call builds a new HomeViewModel over the shared repositories with a new
     * HomeLayoutStore, so a second home must read the layout back from storage.
     */
    private fun home() = HomeViewModel(
        HealthRepositoryImpl(api, AppEnvironment(AppEnvironmentId.STAGING, base, null), io),
        LocalStorageRepositoryImpl(DatabaseModule.provideDatabase(ctx).syncStateDao(), io), conversations, groups, friends,
        PartnerRepositoryImpl(api, io), AttentionRepositoryImpl(DatabaseModule.provideAppPreferences(ctx)), invitations, notes,
        drafts, HomeLayoutStore(ctx), LiveNotesImpl(api, liveNotes),
    )

    /** Runs [block] off the main thread (sign-in tasks report on the main looper) and waits for it. */
    private fun <T> onIo(block: suspend () -> T): T {
        // The block runs on IO while await spins the main looper, because the block may wait on
        // work posted there. runBlocking then only collects the result or rethrows its exception.
        val result = CoroutineScope(io).async { block() }
        await { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Runs the main looper until [done] holds (view models work on the main dispatcher). */
    private fun await(done: () -> Boolean) {
        // Ten-second deadline; after that, check throws IllegalStateException with "timed out".
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            // Each round runs the main looper's queued work, then sleeps 20 ms so IO threads can
            // move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun sharedConversationShowsBothUsersNotes() {
        val ben = friend("ben")
        val conversationId = ben.conversationId
        // One note is created through the app and one by Ben over HTTP with an empty body.
        val mine = onIo { notes.create(conversationId, null) as AppResult.Success }.value
        val theirs = post("api/v1/conversations/$conversationId/notes", ben.token, ben.device, "{}").getValue("noteId")

        val viewModel = ConversationViewModel(
            notes, identity, InMemoryNoteUpdateBus(), InMemoryNoteListFreshness(), NoopWidgetRefreshScheduler, conversations,
            outbox, drafts, previews, photos, NewNotePosterImpl(notes, outbox, drafts, previews, photos, media), media, LiveNotesImpl(api, liveNotes),
        )
        viewModel.load(conversationId)
        // The conversation is ready once it lists both notes.
        await { viewModel.uiState.value.notes.size == 2 }

        assertEquals(setOf(mine.noteId, theirs), viewModel.uiState.value.notes.map { it.noteId }.toSet())
    }

    @Test
    fun groupIsCreatedRenamedTrimmedAndLeft() {
        val ben = friend("ben").userId
        val cleo = friend("cleo").userId
        val create = NewGroupViewModel(groups, invitations, conversations, photos, media)
        create.setName("Crew")
        create.next()
        await { create.uiState.value.contacts.size == 2 }
        create.toggle(ben)
        create.toggle(cleo)
        create.next()
        create.create()
        await { create.uiState.value.stage == NewGroupStage.DONE }
        val groupId = create.uiState.value.conversationId!!
        // Three members: the creating user plus Ben and Cleo.
        assertEquals(3, create.uiState.value.memberCount)

        val group = GroupViewModel(groups, identity, conversations, invitations, friends, media)
        group.load(groupId)
        // Waits for all three members and for busy to clear before renaming.
        await { group.uiState.value.members.size == 3 && !group.uiState.value.busy }
        group.rename("Crew two")
        await { group.uiState.value.detail?.name == "Crew two" }
        // Removing Ben leaves Cleo and the user.
        group.remove(ben)
        await { group.uiState.value.members.size == 2 }
        // The owner hands the group on, then leaves.
        group.transfer(cleo)
        // After handing the group to Cleo, the user is no longer owner and can leave.
        await { !group.uiState.value.isOwner && !group.uiState.value.busy }
        group.leave()
        await { group.uiState.value.left }
        // Once the user has left, reading the group's detail through the app fails.
        assertTrue(onIo { groups.detail(groupId) } is AppResult.Failure)
    }

    @Test
    fun homeShowsServerConversationsAndKeepsTheirLayout() {
        val ben = friend("ben")
        val first = home()
        first.refreshGallery()
        await { first.uiState.value.tiles.any { it.conversationId == ben.conversationId } }
        // Takes the tile's current column, row and page, so the resize changes only its size.
        val placed = first.uiState.value.placements.single { it.id == ben.conversationId }
        first.resize(ben.conversationId, TileSize.TWO_BY_TWO, placed.column, placed.row, placed.page)
        // single() holds because Ben's direct conversation is the only tile.
        await { first.uiState.value.placements.single().size == TileSize.TWO_BY_TWO }

        // A new home reads the stored layout.
        val again = home()
        // Waits for both the stored layout and the tiles before reading the placement.
        await { again.uiState.value.layoutLoaded && again.uiState.value.tiles.isNotEmpty() }
        assertEquals(TileSize.TWO_BY_TWO, again.uiState.value.placements.single().size)
    }

    @Test
    fun homeListsTheConversationAndItsAddMenuRoutes() {
        friend("ben")
        var picked: HomeMenuAction? = null
        val viewModel = home()
        compose.setContent {
            HomeScreen(
                onOpenConversation = {}, onOpenSettings = {}, onAddMenuAction = { picked = it }, onNewNoteAt = {},
                onOpenNote = {}, onNewNoteChooser = {}, viewModel = viewModel,
            )
        }
        // "Ben" comes from the display name given in friend.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ben", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(ctx.getString(R.string.common_fab_add)).performClick()
        compose.onNodeWithText(ctx.getString(R.string.home_menu_create_group)).performClick()
        // The add menu reports the create-group choice through the callback rather than
        // navigating.
        assertEquals(HomeMenuAction.CREATE_GROUP, picked)
    }

    @Test
    fun leavingFromTheGroupScreenLeavesTheGroup() {
        val ben = friend("ben").userId
        // The group is made and Ben added straight through the repository, without the create
        // flow.
        val groupId = onIo { (groups.create("Crew") as AppResult.Success).value.conversationId }
        onIo { groups.addMember(groupId, ben) }
        var left = false
        val viewModel = GroupViewModel(groups, identity, conversations, invitations, friends, media)
        compose.setContent { GroupScreen(groupId, onBack = {}, onConversationLeft = { left = true }, viewModel = viewModel) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ben").fetchSemanticsNodes().isNotEmpty() }
        val leave = ctx.getString(R.string.group_leave)
        // Leave sits below the fold, so the list is scrolled until it is shown.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(leave))
        compose.onNodeWithText(leave).performClick()
        // The dialog's confirm button carries the same text, so the ancestor check picks it over
        // the screen's button.
        compose.onNode(hasText(leave) and hasAnyAncestor(isDialog())).performClick()
        // The main looper runs the view model's work; the compose clock lets the screen react to it.
        await {
            // Called inside the loop so the compose clock advances while the main looper runs the
            // view model's leave.
            compose.waitForIdle()
            left
        }
        // Checked through the repository, not the screen: the group's detail is no longer
        // readable.
        assertTrue(onIo { groups.detail(groupId) } is AppResult.Failure)
    }
}
