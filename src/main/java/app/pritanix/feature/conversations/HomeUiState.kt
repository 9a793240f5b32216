/*
 * Holds the home screen's state and derives its tiles and grid placements from it. The tile list
 * is built from the conversations together with the per-conversation previews, pending pictures
 * and drawings; the settlement combines the tile ids, the saved layout choices and the partner
 * tile's id. Placements and sizes are read from that settlement, and resizing passes the same
 * inputs to resizedHome.
 */
package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.LatestNote
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.health.ServiceHealth
import app.pritanix.domain.home.HomeLayoutChoices
import app.pritanix.domain.home.HomeSettlement
import app.pritanix.domain.home.TilePlacement
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.home.resizedHome
import app.pritanix.domain.home.settleHome
import app.pritanix.domain.note.LiveNote

/**
 * Every default describes an empty, not-yet-loaded screen, so both load flags start false.
 */
data class HomeUiState(
    val checking: Boolean = false,
    val conversations: List<Conversation> = emptyList(),
    val conversationsLoaded: Boolean = false,
    val health: ServiceHealth? = null,
    val healthError: DomainError? = null,
    val trackedResources: Int? = null,
    val storageError: DomainError? = null,
    val partnerUserId: String? = null,
    val hasPartnerProposal: Boolean = false,
    val hasFriendRequest: Boolean = false,
    val hasNoContacts: Boolean = false,
    val removingConversation: String? = null,
    val conversationError: UiText? = null,
    val localLatest: Map<String, LatestNote> = emptyMap(),
    val previews: Map<String, String> = emptyMap(),
    /** The picture waiting behind each tile. */
    val pending: Map<String, PendingPicture> = emptyMap(),
    /** Parked drawings per conversation. */
    val drawing: Map<String, List<LiveNote>> = emptyMap(),
    /** Per-id span and free moves. */
    val layout: HomeLayoutChoices = HomeLayoutChoices(),
    /** False until the layout choices have loaded. */
    val layoutLoaded: Boolean = false,
) {
    /**
     * Declared in the body, so it is not part of equals or copy, and it is rebuilt on every read;
     * settlement and resized each build it again.
     */
    val tiles: List<HomeTile>
        get() = buildHomeTiles(conversations, partnerUserId, localLatest, previews, pending, drawing)
    /**
     * The partner id is the first tile with isPartner, or null if there is none, and tile order is
     * passed through unchanged.
     */
    val settlement: HomeSettlement
        get() = settleHome(tiles.map { it.conversationId }, layout, tiles.firstOrNull { it.isPartner }?.conversationId)

    /** Settled placements from [settlement]. */
    val placements: List<TilePlacement>
        get() = settlement.placements

    /** Resizes [id] to [size] at [column]/[row] on [page]; returns the
     *  written choices together with the resulting settlement. */
    fun resized(
        id: String,
        size: TileSize,
        column: Int,
        row: Int,
        page: Int,
        // injectable clock
        now: Long = System.currentTimeMillis(),
    ): Pair<HomeLayoutChoices, HomeSettlement> = resizedHome(
        ids = tiles.map { it.conversationId },
        choices = layout,
        partnerId = tiles.firstOrNull { it.isPartner }?.conversationId,
        id = id,
        size = size,
        page = page,
        column = column,
        row = row,
        now = now,
    )

    /**
     * Uses ONE_BY_ONE when no placement has the tile's id; each call settles the whole home again,
     * so calling it per tile repeats that work.
     */
    fun sizeOf(tile: HomeTile): TileSize =
        placements.firstOrNull { it.id == tile.conversationId }?.size
            ?: TileSize.ONE_BY_ONE
}
