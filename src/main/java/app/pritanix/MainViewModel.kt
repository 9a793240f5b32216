package app.pritanix

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.data.push.LiveInviteCoordinator
import app.pritanix.data.push.PushTokenScheduler
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.conversation.ConversationType
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.valueOrNull
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.Profile
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.invitation.RelationshipType
import app.pritanix.domain.update.PublishedRelease
import app.pritanix.domain.update.ReleaseRepository
import app.pritanix.domain.update.updateOffered
import app.pritanix.feature.live.LiveSessionController
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A const val is inlined at each use site, so callers must be recompiled after a change.
 */
const val EAGER_LINK_LIMIT = 1

class MainViewModel @Inject constructor(
    private val identityRepository: IdentityRepository,
    private val pushTokenScheduler: PushTokenScheduler,
    private val relationships: InvitationRepository,
    private val conversations: ConversationRepository,
    private val liveInvites: LiveInviteCoordinator,
    private val live: LiveSessionController,
    private val releases: ReleaseRepository,
) : ViewModel() {

    /** Whether this process has been signed in at any point, so that a later `false` can be
     *  told apart as a sign-out rather than "not signed in yet". */
    private var wasRegistered = false

    private var eagerLinkPrepared = false

    private var invitePrepared = false

    private val _signedOut = MutableStateFlow(false)
    val signedOut: StateFlow<Boolean> = _signedOut.asStateFlow()

    /** `null` until the first identity emission. */
    private val _startDestination = MutableStateFlow<String?>(null)
    val startDestination: StateFlow<String?> = _startDestination.asStateFlow()

    /**
     * Live registered-ness.
     */
    val isRegistered: StateFlow<Boolean> = identityRepository.isRegistered
        // Schedule a push token sync every time the device reports as registered.
        .onEach { if (it) pushTokenScheduler.scheduleSync() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _update = MutableStateFlow<PublishedRelease?>(null)

    /**
     * The release we are offering, or null.
     */
    val update: StateFlow<PublishedRelease?> = _update.asStateFlow()

    /**
     * The check runs only in init, so a dismissed release stays hidden for this ViewModel.
     */
    fun dismissUpdate() {
        _update.value = null
    }

    init {
        viewModelScope.launch {
            val latest = (releases.latest() as? AppResult.Success)?.value
            // A failed or empty lookup gives null here.
            if (updateOffered(24, "STAGING", latest)) {
                _update.value = latest
            }
        }

        viewModelScope.launch {
            identityRepository.isRegistered.collect { registered ->
                // A false after having been signed in is a sign-out.
                if (registered) wasRegistered = true else if (wasRegistered) _signedOut.value = true
                _startDestination.value = if (registered) "home" else "onboarding"
                // Each flag is set before its work runs, so these steps run at most once per
                // ViewModel, even after a later sign-in, and an early return is never retried.
                if (registered && !eagerLinkPrepared) {
                    eagerLinkPrepared = true
                    // Warm up the live connection before any session is requested.
                    live.warmUp()
                    // Suspends this collector, so invite preparation starts and later registration
                    // changes are handled only after this returns.
                    prepareEagerLink()
                }
                if (registered && !invitePrepared) {
                    invitePrepared = true
                    prepareInviteAnswers()
                }
            }
        }
    }

    /**
     * Keeps the live controller prepared for every pending invite, using this device's profile.
     */
    private fun prepareInviteAnswers() {
        // Launched separately because collecting pending invites never completes and would block
        // the registration collector.
        viewModelScope.launch {
            // Without a profile, invites are never prepared, because invitePrepared is already
            // set.
            val profile = cachedOrFetchedProfile() ?: return@launch
            liveInvites.pending.collect { invites ->
                live.prepareInvites(
                    invites.map { it.inviteId },
                    profile.userId,
                    profile.deviceId,
                )
            }
        }
    }

    /**
     * The cached profile wins, and profile() is called only when the cache gives no value.
     */
    private suspend fun cachedOrFetchedProfile(): Profile? =
        identityRepository.cachedProfile().valueOrNull() ?: identityRepository.profile().valueOrNull()

    /**
     * Opens an eager live link in a direct conversation with a friend: conversations with a
     * partner come first, then the most recently updated one.
     */
    private suspend fun prepareEagerLink() {
        val all = relationships.relationships()
        // A failed lookup counts as no friends, and the log line below tells the two cases apart.
        val friends = all.valueOrNull().orEmpty()
        val partners = friends.filter { it.type == RelationshipType.PARTNER }.map { it.peerUserId }.toSet()
        val befriended = friends.map { it.peerUserId }.toSet()

        if (befriended.isEmpty()) {
            println("NibiLive: nobody to prepare a link for${if (all is AppResult.Failure) " (relationship lookup failed)" else ""}")
            return
        }

        // Partner conversations sort ahead of all others, and newer ones come first within each
        // group. A partner chat updated last week beats a non-partner chat updated today.
        val conversation = conversations.conversations().valueOrNull().orEmpty()
            .filter { it.type == ConversationType.DIRECT && it.members.any { m -> m.userId in befriended } }
            .sortedWith(
                compareByDescending<Conversation> { conv -> conv.members.any { it.userId in partners } }
                    .thenByDescending { it.updatedAt }
            )
            .firstOrNull()
            ?: run {
                println("NibiLive: no direct conversation with a friend")
                return
            }

        val profile = cachedOrFetchedProfile()
        if (profile == null) {
            println("NibiLive: no profile, so no device to open a link with")
            return
        }
        live.startEagerLink(conversation.conversationId, profile.deviceId, profile.userId)
    }
}
