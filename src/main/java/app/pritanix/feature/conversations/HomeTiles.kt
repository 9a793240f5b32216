package app.pritanix.feature.conversations

import app.pritanix.core.R
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.ConversationType
import app.pritanix.domain.conversation.LatestNote
import app.pritanix.domain.note.LiveNote
import app.pritanix.domain.note.Note

/** The preview cache key for a stored note revision. */
fun LatestNote.previewKey(): String = "$noteId:$revisionId"

/** The more recently updated of two optional latest-note markers. */
fun newer(a: LatestNote?, b: LatestNote?): LatestNote? =
    if (a == null || (b != null && b.updatedAt > a.updatedAt)) b else a

/**
 * The most recently updated note that has a current revision, or null when there is none.
 */
fun List<Note>.newestDrawn(): LatestNote? =
    filter { it.currentRevisionId != null }
        .maxByOrNull { it.updatedAt }
        ?.let { LatestNote(it.noteId, it.currentRevisionId!!, it.updatedAt) }

/**
 * Build one `HomeTile` per conversation, in home-grid order: the partner conversation first,
 * then newest activity, then conversation id.
 *
 * The newer of the server-delivered latest-note marker and this device's own stored local
 * latest wins, so the grid reflects notes drawn offline. [localLatest] is computed by the caller.
 */
fun buildHomeTiles(
    conversations: List<Conversation>,
    partnerUserId: String?,
    localLatest: Map<String, LatestNote>,
    previews: Map<String, String>,
    pending: Map<String, PendingPicture> = emptyMap(),
    drawing: Map<String, List<LiveNote>> = emptyMap(),
): List<HomeTile> =
    conversations
        .map { conversation ->
            val latest = newer(conversation.latestNote, localLatest[conversation.conversationId])
            // Only an outgoing picture that is not older than the durable latest belongs on the tile.
            val pending = pending[conversation.conversationId]?.takeIf {
                // An equal timestamp keeps the pending picture. A pending picture at 100 against a
                // latest at 120 is dropped, so the tile shows the stored revision and its activity
                // time.
                latest == null || it.updatedAt >= latest.updatedAt
            }
            // With a null partnerUserId no tile is marked partner. An inaccessible or group
            // conversation never is, even when the partner is a member.
            HomeTile(
                conversation = conversation,
                isPartner = partnerUserId != null &&
                    !conversation.inaccessible &&
                    conversation.type == ConversationType.DIRECT &&
                    conversation.members.any { it.userId == partnerUserId },
                latest = latest,
                // An outgoing picture wins the thumbnail over the stored revision.
                previewPath = pending?.path ?: latest?.let { previews[it.previewKey()] },
                pending = pending,
                // The first in-flight drawing whose starter is a known member of this conversation.
                drawingName = drawing[conversation.conversationId].orEmpty()
                    .firstNotNullOfOrNull { live ->
                        conversation.members.firstOrNull { it.userId == live.startedByUserId }?.displayName
                    },
            )
        }
        .sortedWith(
            // Partner first, then newest activity, then the conversation id as a fixed tie-break.
            compareByDescending<HomeTile> { it.isPartner }
                .thenByDescending { it.activityAt }
                .thenBy { it.conversationId },
        )

/**
 * The "+" menu as data: each row with its `home_menu_*` title and helper strings. The first
 * row's wording depends on whether a partner exists; the contacts row carries the attention markers.
 */
fun homeMenuEntries(hasPartner: Boolean, hasPartnerProposal: Boolean, hasFriendRequest: Boolean): List<HomeMenuEntry> = listOf(
    if (hasPartner) {
        // Both branches keep the ADD action; only the title and helper strings depend on
        // hasPartner.
        HomeMenuEntry(HomeMenuAction.ADD, R.string.home_menu_add_friend, R.string.home_menu_add_friend_helper)
    } else {
        // Without a partner the same ADD row uses the add_friend_partner strings.
        HomeMenuEntry(HomeMenuAction.ADD, R.string.home_menu_add_friend_partner, R.string.home_menu_add_friend_partner_helper)
    },
    HomeMenuEntry(HomeMenuAction.SCAN, R.string.home_menu_scan, R.string.home_menu_scan_helper),
    HomeMenuEntry(HomeMenuAction.CREATE_GROUP, R.string.home_menu_create_group, R.string.home_menu_create_group_helper),
    // friendAttention is on only when no partner proposal is also waiting.
    HomeMenuEntry(
        action = HomeMenuAction.CONTACTS,
        title = R.string.home_menu_contacts,
        helper = R.string.home_menu_contacts_helper,
        partnerAttention = hasPartnerProposal,
        friendAttention = hasFriendRequest && !hasPartnerProposal,
    ),
)
