package app.pritanix.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the group-creation flow: name → members → picture → created +
 * share link.
 *
 * Members are picked from the contact list (cached first), and each selected
 * contact is added to the new group one by one.
 */
class NewGroupViewModel @Inject constructor(
    private val groups: GroupRepository,
    private val invitations: InvitationRepository,
    private val conversations: ConversationRepository,
    private val photos: PhotoRepository,
    // Used only for the group's avatar.
    private val media: MediaRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(NewGroupUiState())
    val uiState: StateFlow<NewGroupUiState> = _uiState.asStateFlow()

    fun setName(value: String) = _uiState.update { it.copy(name = value, error = null) }
    fun setQuery(value: String) = _uiState.update { it.copy(query = value) }

    /** Advance a step. */
    fun next() {
        val current = _uiState.value
        when (current.stage) {
            NewGroupStage.NAME -> if (current.canContinue) {
                _uiState.update { it.copy(stage = NewGroupStage.MEMBERS) }
                // This runs on every move from NAME, so returning to members refetches the
                // contacts.
                loadContacts()
            }
            // No minimum selection: a group may be created with no members added.
            NewGroupStage.MEMBERS -> _uiState.update { it.copy(stage = NewGroupStage.PICTURE, error = null) }
            // The group is created through create(), not through next().
            else -> Unit
        }
    }

    /**
     * Back works through the stages in reverse.
     *
     * Returns false when there is no earlier stage to walk to, so the host
     * knows to leave the screen. While the group is being created, back is
     * consumed without moving.
     */
    fun back(): Boolean {
        val previous = when (_uiState.value.stage) {
            NewGroupStage.MEMBERS -> NewGroupStage.NAME
            // Leaving the picture stage while create() runs would let the user edit a group
            // already being built.
            NewGroupStage.PICTURE -> if (_uiState.value.creating) return true else NewGroupStage.MEMBERS
            else -> return false
        }
        _uiState.update { it.copy(stage = previous, error = null) }
        return true
    }

    // Jumps straight to the name stage, leaving everything else as it is.
    fun backToName() = _uiState.update { it.copy(stage = NewGroupStage.NAME) }

    /** Toggle one member in the selection. */
    fun toggle(peerUserId: String) {
        _uiState.update { state ->
            val selected = state.selected.toMutableSet()
            // add() returns false when the id is already selected, so a second toggle removes it.
            if (!selected.add(peerUserId)) selected.remove(peerUserId)
            state.copy(selected = selected.toSet())
        }
    }

    private fun loadContacts() {
        viewModelScope.launch {
            // Paint from cache first, then refresh.
            val cachedResult = invitations.cachedRelationships()
            if (cachedResult is AppResult.Success) {
                val cached = cachedResult.value
                if (cached != null) {
                    // A null cache means nothing is cached, so contactsKnown stays false.
                    _uiState.update { it.copy(contacts = cached, contactsKnown = true) }
                }
            }
            when (val fresh = invitations.relationships()) {
                is AppResult.Success ->
                    _uiState.update { it.copy(contacts = fresh.value, contactsKnown = true) }
                is AppResult.Failure ->
                    // Only surface as an error when there is nothing to show.
                    _uiState.update { if (it.contactsKnown) it else it.copy(error = fresh.error) }
            }
        }
    }

    /**
     * Import the chosen photo as the group picture and delete the photo it
     * replaces.
     */
    fun choosePicture(sourceRef: String) {
        if (_uiState.value.importingPicture || _uiState.value.creating) return
        _uiState.update { it.copy(importingPicture = true, error = null) }
        viewModelScope.launch {
            when (val imported = photos.import(sourceRef)) {
                is AppResult.Failure ->
                    _uiState.update { it.copy(importingPicture = false, error = imported.error) }
                is AppResult.Success -> {
                    val photo = imported.value
                    // Captured before the state swap so the old photo is deleted, not the new one.
                    // Deleting only after the swap means the state never points at a deleted
                    // photo.
                    val replaced = _uiState.value.picture
                    val pathResult = photos.path(photo.photoId)
                    // A failed path lookup still keeps the imported photo as the picture, with a
                    // null preview path.
                    val path = if (pathResult is AppResult.Success) pathResult.value else null
                    _uiState.update { it.copy(picture = photo, picturePath = path, importingPicture = false) }
                    // Only ours: a photo we imported earlier in the flow.
                    replaced?.let { photos.delete(it.photoId) }
                }
            }
        }
    }

    /**
     * Create the group, add each selected contact and set the picture, then
     * show the summary.
     */
    fun create() {
        val current = _uiState.value
        // Re-entrancy and blank-name guards.
        if (current.creating || current.importingPicture) return
        val name = current.name.trim()
        if (name.isEmpty()) return

        // Set before launching so a second tap is rejected at once, not after the coroutine
        // starts.
        _uiState.update { it.copy(creating = true, error = null) }
        viewModelScope.launch {
            val detail = when (val group = groups.create(name)) {
                is AppResult.Success -> group.value
                is AppResult.Failure -> {
                    _uiState.update { it.copy(creating = false, error = group.error) }
                    // Nothing has been created, so the flow stays on its current stage with the
                    // error.
                    return@launch
                }
            }

            val conversationId = detail.conversationId
            val failed = mutableListOf<String>()
            // A selected id missing from the contacts has no name here and is listed as an empty
            // string.
            val names = _uiState.value.contacts.associate { it.peerUserId to it.peerDisplayName }
            // Members are added one at a time. A failure is recorded and the loop goes on, and the
            // group is never undone.
            for (peerUserId in _uiState.value.selected) {
                if (groups.addMember(conversationId, peerUserId) is AppResult.Failure) {
                    failed += names[peerUserId].orEmpty().ifBlank { "" }
                }
            }

            // Uploading needs the file behind the photo, so failing to resolve
            // it fails this step — and leaves the group without a picture.
            val picture = _uiState.value.picture
            // With no picture chosen there is nothing to set, so this counts as success and
            // pictureFailed stays false.
            val pictureSet = picture?.let { setPicture(conversationId, it) } ?: true

            // Refresh the conversation list now the group is formed; best effort.
            runCatching { conversations.conversations() }

            // Created: the summary is shown on this screen.
            _uiState.update {
                // Member and picture failures still reach DONE. They are reported through
                // failedToAdd and pictureFailed.
                it.copy(
                    creating = false,
                    stage = NewGroupStage.DONE,
                    conversationId = conversationId,
                    failedToAdd = failed,
                    pictureFailed = !pictureSet,
                )
            }
        }
    }

    /**
     * A group picture has to be a media item before the group can carry it, so
     * this is not part of creating the group — it runs after, and a failure
     * does not undo the group.
     */
    private suspend fun setPicture(conversationId: String, picture: CanvasPhoto): Boolean {
        val pathResult = photos.path(picture.photoId)
        val path = (if (pathResult is AppResult.Success) pathResult.value else null) ?: return false
        val upload = media.upload(path, "image/jpeg", picture.widthPx, picture.heightPx)
        // A success carrying no media item is treated like a failed upload.
        val mediaId = (if (upload is AppResult.Success) upload.value?.mediaId else null) ?: return false
        return groups.setAvatar(conversationId, mediaId) is AppResult.Success
    }

    /** Generate (or regenerate) the share link. */
    fun createLink() {
        // Only possible after create() has set conversationId at DONE.
        val conversationId = _uiState.value.conversationId ?: return
        // Only one link request at a time. The flag is cleared on both outcomes.
        if (_uiState.value.creatingLink) return
        _uiState.update { it.copy(creatingLink = true, error = null) }
        viewModelScope.launch {
            when (val link = groups.createLink(conversationId)) {
                is AppResult.Success ->
                    _uiState.update { it.copy(creatingLink = false, link = link.value) }
                is AppResult.Failure ->
                    _uiState.update { it.copy(creatingLink = false, error = link.error) }
            }
        }
    }
}
