package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.valueOrNull
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.LiveCommit
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.note.NewNotePoster
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel(
    private val draftRepository: DrawingDraftRepository,
    private val identityRepository: IdentityRepository,
    private val newNotes: NewNotePoster,
    private val live: LiveCanvasSession,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CanvasUiState())

    /**
     * Set by load; reading it before load throws UninitializedPropertyAccessException.
     */
    private lateinit var draftKey: String

    private var inProgress: List<NormalizedPoint>? = null
    private var settledPoints = 0

    private var authorUserId: String? = null
    private var authorDeviceId: String? = null
    /** The person on the other end, when this is a note rather than a solo picture. */
    private var peerUserId: String? = null

    /** Re-reads the profile and takes its user and device ids. */
    private fun refreshIdentity() {
        viewModelScope.launch {
            // A failed profile read leaves the ids unchanged.
            val refreshed = (identityRepository.profile() as? AppResult.Success)?.value
            if (refreshed != null) {
                authorUserId = refreshed.userId
                authorDeviceId = refreshed.deviceId
            }
        }
    }

    /** Sets the stroke being drawn and shows it, with at most [settledPoints] of its points settled. */
    private fun setInProgress(value: List<NormalizedPoint>) {
        inProgress = value
        _uiState.update {
            it.copy(
                previewPoints = value,
                liveCount = minOf(settledPoints, value.size),
            )
        }
    }

    /**
     * Another participant committed their marks: seal them in the draft and show who posted them,
     * looking the name up among the conversation's members when the participant list has none.
     */
    suspend fun onCommittedElsewhere(commit: LiveCommit) {
        val state = _uiState.value
        // The note's conversation id wins over the one passed to load.
        val conversationId = state.note?.conversationId ?: state.conversationId

        val entry = state.participants.firstOrNull { it.userId == commit.author.userId }
        // The member lookup runs only when the participant list has no entry and a conversation id
        // is known; otherwise a null name goes to nameOrSomeone.
        val by = entry?.displayName ?: conversationId?.let { memberNames(it)[commit.author.userId] }
        _uiState.update {
            it.copy(
                draft = it.draft.seal(commit.markIds),
                postedBy = nameOrSomeone(by),
            )
        }
        // Persisting after the update saves the sealed marks.
        persist()
    }

    /** Clears the posted-by notice once it has been shown. */
    fun postedByShown() {
        _uiState.update { it.copy(postedBy = null) }
    }

    /** Sends the draft's pending stickers and strokes to the live session again. */
    fun resendPendingWork() {
        val draft = _uiState.value.draft
        if (draft.pending.isEmpty() && draft.pendingStickers.isEmpty()) return

        // Stickers go out before strokes.
        for (sticker in draft.pendingStickers) {
            live.sticker(sticker)
        }
        for (stroke in draft.pending) {
            // Each pending stroke is resent whole: one Begin carrying all its points, then End at
            // once.
            live.broadcast(
                LiveStrokeOperation.Begin(
                    stroke.strokeId, stroke.tool, stroke.colorArgb, stroke.width, stroke.points,
                ),
            )
            live.broadcast(LiveStrokeOperation.End(stroke.strokeId))
        }
    }

    /**
     * Open the canvas for [draftKey], or "scratch" when it is blank: restore its saved drawing,
     * join the live session for [conversationId] and start the live note.
     */
    fun load(draftKey: String, conversationId: String? = null, peerUserId: String? = null) {
        // Whitespace-only keys count as blank too, and dismiss gets the normalized key.
        this.draftKey = draftKey.ifBlank { "scratch" }
        this.peerUserId = peerUserId
        newNotes.dismiss(this.draftKey)
        _uiState.update {
            it.copy(
                conversationId = conversationId,
                peerUserId = peerUserId,
            )
        }
        refreshIdentity()
        refreshIdentity()
        viewModelScope.launch {
            val restored = draftRepository.load(this@CanvasViewModel.draftKey)
            // The restored draft's background and sticker paths are cleared here, and
            // resolveBackgroundPath and resolveStickerPaths run later in this same coroutine.
            val draft = (restored as? AppResult.Success)?.value?.copy(
                backgroundPath = null,
                stickerPaths = null,
            )
            _uiState.update {
                it.copy(
                    draft = draft ?: it.draft,
                    loaded = true,
                )
            }
            // Cache first, then the network.
            val identity = cachedIdentity() ?: identityRepository.profile().valueOrNull()
            // With no identity, any ids already set by refreshIdentity stay and go to activate,
            // possibly null.
            identity?.let {
                authorUserId = it.userId
                authorDeviceId = it.deviceId
            }
            live.activate(
                conversationId = conversationId ?: "",
                wireKey = "",
                blindIndexKey = "",
                userId = authorUserId,
                deviceId = authorDeviceId,
            )
            resolveBackgroundPath()
            resolveStickerPaths()
            refreshParticipants()
            startLiveNote()
        }
    }

    /** The conversation can end while the canvas is still on this screen. */
    fun steppingOut() {
        live.steppingOut()
    }
}
