/*
 * Declares the control-plane service's HTTP endpoints as Retrofit suspend functions. Each function
 * maps a relative path under api/v1 to a request and a decoded DTO response. Retrofit builds the
 * implementation from these annotations: every path is resolved against the configured base URL,
 * and each {name} placeholder is filled from the matching @Path argument. Functions with no return
 * type discard the response body, and a non-2xx reply surfaces as a thrown exception rather than a
 * return value. Endpoints are grouped by resource: conversations and groups, partner and friend
 * relationships, invitations, notes and revisions, live sessions and invites, media, and devices.
 */
package app.pritanix.data.remote

import app.pritanix.data.remote.dto.AcceptInvitationResponseDto
import app.pritanix.data.remote.dto.AcceptLiveInviteRequestDto
import app.pritanix.data.remote.dto.AddGroupMemberRequestDto
import app.pritanix.data.remote.dto.AppendRevisionRequestDto
import app.pritanix.data.remote.dto.AuthorizeRevisionRequestDto
import app.pritanix.data.remote.dto.AuthorizeRevisionResponseDto
import app.pritanix.data.remote.dto.CancelLiveInviteRequestDto
import app.pritanix.data.remote.dto.ChangeRelationshipTypeRequestDto
import app.pritanix.data.remote.dto.ChangeRelationshipTypeResponseDto
import app.pritanix.data.remote.dto.ConversationListDto
import app.pritanix.data.remote.dto.CreateFriendRequestDto
import app.pritanix.data.remote.dto.CreateGroupInvitationRequestDto
import app.pritanix.data.remote.dto.CreateGroupRequestDto
import app.pritanix.data.remote.dto.CreateInvitationRequestDto
import app.pritanix.data.remote.dto.CreateInvitationResponseDto
import app.pritanix.data.remote.dto.CreateLiveInviteRequestDto
import app.pritanix.data.remote.dto.CreateLiveSessionRequestDto
import app.pritanix.data.remote.dto.CreateNoteRequestDto
import app.pritanix.data.remote.dto.CreatePartnerRequestDto
import app.pritanix.data.remote.dto.CreateUploadRequestDto
import app.pritanix.data.remote.dto.CreateUploadResponseDto
import app.pritanix.data.remote.dto.DeviceListDto
import app.pritanix.data.remote.dto.DirectConversationDto
import app.pritanix.data.remote.dto.EnrollmentRequestDto
import app.pritanix.data.remote.dto.EnrollmentResponseDto
import app.pritanix.data.remote.dto.FriendListDto
import app.pritanix.data.remote.dto.FriendRequestListDto
import app.pritanix.data.remote.dto.FriendRequestResponseDto
import app.pritanix.data.remote.dto.FriendshipResultDto
import app.pritanix.data.remote.dto.GroupDto
import app.pritanix.data.remote.dto.GroupInvitationDto
import app.pritanix.data.remote.dto.GroupInvitationListDto
import app.pritanix.data.remote.dto.GroupInvitationPreviewDto
import app.pritanix.data.remote.dto.GroupInvitationTokenRequestDto
import app.pritanix.data.remote.dto.GroupJoinResultDto
import app.pritanix.data.remote.dto.GroupMemberListDto
import app.pritanix.data.remote.dto.GroupRemovalListDto
import app.pritanix.data.remote.dto.HealthResponseDto
import app.pritanix.data.remote.dto.HoldDto
import app.pritanix.data.remote.dto.IceConfigurationDto
import app.pritanix.data.remote.dto.InvitationListDto
import app.pritanix.data.remote.dto.InvitationPreviewDto
import app.pritanix.data.remote.dto.InvitationTokenRequestDto
import app.pritanix.data.remote.dto.LatestReleaseDto
import app.pritanix.data.remote.dto.LiveInviteAcceptanceDto
import app.pritanix.data.remote.dto.LiveInviteAnswerDto
import app.pritanix.data.remote.dto.LiveInviteBootstrapDto
import app.pritanix.data.remote.dto.LiveInviteCancellationDto
import app.pritanix.data.remote.dto.LiveInviteCandidateBatchDto
import app.pritanix.data.remote.dto.LiveInviteCandidatesDto
import app.pritanix.data.remote.dto.LiveInviteDto
import app.pritanix.data.remote.dto.LiveInviteIceDto
import app.pritanix.data.remote.dto.LiveSessionDto
import app.pritanix.data.remote.dto.MediaDownloadDto
import app.pritanix.data.remote.dto.MediaObjectDto
import app.pritanix.data.remote.dto.NoteDto
import app.pritanix.data.remote.dto.NoteListDto
import app.pritanix.data.remote.dto.PartnerRequestListDto
import app.pritanix.data.remote.dto.PartnerRequestResponseDto
import app.pritanix.data.remote.dto.PostLiveInviteCandidatesRequestDto
import app.pritanix.data.remote.dto.PostSignalRequestDto
import app.pritanix.data.remote.dto.ProfileDto
import app.pritanix.data.remote.dto.RegisterMediaRequestDto
import app.pritanix.data.remote.dto.RelationshipListDto
import app.pritanix.data.remote.dto.RemoveRelationshipResponseDto
import app.pritanix.data.remote.dto.RevisionDownloadDto
import app.pritanix.data.remote.dto.RevisionDto
import app.pritanix.data.remote.dto.RevisionListDto
import app.pritanix.data.remote.dto.SessionSyncDto
import app.pritanix.data.remote.dto.SignalPageDto
import app.pritanix.data.remote.dto.TransferOwnershipRequestDto
import app.pritanix.data.remote.dto.UpdateDeviceNameRequestDto
import app.pritanix.data.remote.dto.UpdateDeviceNameResponseDto
import app.pritanix.data.remote.dto.UpdateFcmTokenRequestDto
import app.pritanix.data.remote.dto.UpdateGroupRequestDto
import app.pritanix.data.remote.dto.UpdateMemberRoleRequestDto
import app.pritanix.data.remote.dto.UpdateProfileRequestDto
import app.pritanix.data.remote.dto.UpdateProfileResponseDto
import app.pritanix.data.remote.dto.UserProfileDto

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for the control-plane API.
 */
interface ControlPlaneApi {

    /** Liveness probe. */
    @GET("api/v1/health")
    suspend fun health(): HealthResponseDto

    /** The latest released app version. */
    @GET("api/v1/app/latest")
    suspend fun latestRelease(): LatestReleaseDto

    /** Enroll this installation using a Firebase authorization header. */
    @POST("api/v1/accounts/firebase/devices")
    suspend fun enrollInstallation(
        @Header("Authorization") firebaseAuthorization: String,
        @Body body: EnrollmentRequestDto,
    ): EnrollmentResponseDto

    /** The caller's own profile. */
    @GET("api/v1/me")
    suspend fun profile(): ProfileDto

    /** Update the caller's profile. */
    @PATCH("api/v1/me")
    suspend fun updateProfile(
        @Body body: UpdateProfileRequestDto,
    ): UpdateProfileResponseDto

    /** Create a group conversation. */
    @POST("api/v1/conversations")
    suspend fun createGroup(
        @Body body: CreateGroupRequestDto,
    ): GroupDto

    /** Every visible conversation. */
    @GET("api/v1/conversations")
    suspend fun listConversations(): ConversationListDto

    /** Return the caller's existing direct conversation with one friend, or create it. */
    @POST("api/v1/conversations/direct")
    suspend fun ensureDirectConversation(
        @Body body: CreateFriendRequestDto,
    ): DirectConversationDto

    /** Delete the caller's empty direct conversation. */
    @HTTP(method = "DELETE", path = "api/v1/conversations/direct", hasBody = true)
    suspend fun deleteEmptyDirectConversation(
        @Body body: CreateFriendRequestDto,
    )

    /** One conversation the caller belongs to. */
    @GET("api/v1/conversations/{conversationId}")
    suspend fun group(
        @Path("conversationId") conversationId: String,
    ): GroupDto

    /** Change a group's display name. */
    @PATCH("api/v1/conversations/{conversationId}")
    suspend fun renameGroup(
        @Path("conversationId") conversationId: String,
        @Body body: UpdateGroupRequestDto,
    ): GroupDto

    /** The current group roster. */
    @GET("api/v1/conversations/{conversationId}/members")
    suspend fun groupMembers(
        @Path("conversationId") conversationId: String,
    ): GroupMemberListDto

    /**
     * Adds a user to the group's roster; the request DTO says who, and the reply body is not
     * decoded.
     */
    @POST("api/v1/conversations/{conversationId}/members")
    suspend fun addGroupMember(
        @Path("conversationId") conversationId: String,
        @Body body: AddGroupMemberRequestDto,
    )

    /**
     * Both ids go into the path, so ("c1", "u2") posts to
     * api/v1/conversations/c1/members/u2/rejoin with no request body.
     */
    @POST("api/v1/conversations/{conversationId}/members/{userId}/rejoin")
    suspend fun allowGroupRejoin(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String,
    )

    /**
     * Passing "me" as userId builds the same URL as leaveGroup,
     * api/v1/conversations/{conversationId}/members/me.
     */
    @DELETE("api/v1/conversations/{conversationId}/members/{userId}")
    suspend fun removeGroupMember(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String,
    )

    /**
     * Changes one member's role; userId goes in the path and the new role travels in the PATCH
     * body.
     */
    @PATCH("api/v1/conversations/{conversationId}/members/{userId}")
    suspend fun updateGroupMemberRole(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String,
        @Body body: UpdateMemberRoleRequestDto,
    )

    /** Ends the caller's own membership. */
    @DELETE("api/v1/conversations/{conversationId}/members/me")
    suspend fun leaveGroup(
        @Path("conversationId") conversationId: String,
    )

    /**
     * Hands the group to another member and returns the updated group, so callers can refresh
     * without calling group again.
     */
    @POST("api/v1/conversations/{conversationId}/ownership")
    suspend fun transferGroupOwnership(
        @Path("conversationId") conversationId: String,
        @Body body: TransferOwnershipRequestDto,
    ): GroupDto

    /** Hides the conversation for the caller. */
    @DELETE("api/v1/conversations/{conversationId}/me")
    suspend fun hideConversation(
        @Path("conversationId") conversationId: String,
    )

    /** Create a group invitation link. */
    @POST("api/v1/conversations/{conversationId}/invitations")
    suspend fun createGroupLink(
        @Path("conversationId") conversationId: String,
        @Body body: CreateGroupInvitationRequestDto = CreateGroupInvitationRequestDto(),
    ): GroupInvitationDto

    /**
     * Lists the group's invitation links, whose ids can then be passed to revokeGroupLink.
     */
    @GET("api/v1/conversations/{conversationId}/invitations")
    suspend fun groupLinks(
        @Path("conversationId") conversationId: String,
    ): GroupInvitationListDto

    /**
     * Deletes one link by its id, scoped under its conversation, so both ids must be supplied.
     */
    @DELETE("api/v1/conversations/{conversationId}/invitations/{invitationId}")
    suspend fun revokeGroupLink(
        @Path("conversationId") conversationId: String,
        @Path("invitationId") invitationId: String,
    )

    /**
     * Sends the invitation token in the POST body rather than the URL and returns a preview
     * without joining.
     */
    @POST("api/v1/group-invitations/resolve")
    suspend fun resolveGroupInvitation(
        @Body body: GroupInvitationTokenRequestDto,
    ): GroupInvitationPreviewDto

    /**
     * Takes the same token body as resolveGroupInvitation, but this call joins the group and
     * returns the join result.
     */
    @POST("api/v1/group-invitations/accept")
    suspend fun acceptGroupInvitation(
        @Body body: GroupInvitationTokenRequestDto,
    ): GroupJoinResultDto

    /** The group avatar for an invitation token. */
    @POST("api/v1/group-invitations/avatar")
    suspend fun groupInvitationAvatar(
        @Body body: GroupInvitationTokenRequestDto,
    ): MediaDownloadDto

    /**
     * Fetches the removal records for the given conversation.
     */
    @GET("api/v1/conversations/{conversationId}/removals")
    suspend fun groupRemovals(
        @Path("conversationId") conversationId: String,
    ): GroupRemovalListDto

    /**
     * Starts a partner request and returns a response describing it.
     */
    @POST("api/v1/partner-requests")
    suspend fun proposePartner(
        @Body body: CreatePartnerRequestDto,
    ): PartnerRequestResponseDto

    /**
     * Lists partner requests visible to the caller, with no paging or filter parameters.
     */
    @GET("api/v1/partner-requests")
    suspend fun partnerRequests(): PartnerRequestListDto

    /**
     * Accepts by request id and, unlike declinePartnerRequest, decodes a response body.
     */
    @POST("api/v1/partner-requests/{requestId}/accept")
    suspend fun acceptPartnerRequest(
        @Path("requestId") requestId: String,
    ): PartnerRequestResponseDto

    /**
     * Declines a received request; it returns Unit, so only success or a thrown error reaches the
     * caller.
     */
    @POST("api/v1/partner-requests/{requestId}/decline")
    suspend fun declinePartnerRequest(
        @Path("requestId") requestId: String,
    )

    /**
     * Uses DELETE on the request resource itself, a different route from decline for the same id.
     */
    @DELETE("api/v1/partner-requests/{requestId}")
    suspend fun cancelPartnerRequest(
        @Path("requestId") requestId: String,
    )

    /**
     * Lists the caller's relationships in one call with no query parameters.
     */
    @GET("api/v1/relationships")
    suspend fun listRelationships(): RelationshipListDto

    /** Change the type of an existing relationship. */
    @PATCH("api/v1/relationships/{userId}")
    suspend fun changeRelationshipType(
        @Path("userId") userId: String,
        @Body body: ChangeRelationshipTypeRequestDto,
    ): ChangeRelationshipTypeResponseDto

    /**
     * Relationships are addressed by the other user's id, the same path segment
     * changeRelationshipType uses.
     */
    @DELETE("api/v1/relationships/{userId}")
    suspend fun removeRelationship(
        @Path("userId") userId: String,
    ): RemoveRelationshipResponseDto

    /**
     * Fetches another user's profile by userId; the caller's own profile comes from profile
     * instead.
     */
    @GET("api/v1/users/{userId}/profile")
    suspend fun userProfile(
        @Path("userId") userId: String,
    ): UserProfileDto

    /**
     * Creates an invitation and returns the response DTO callers read after creation.
     */
    @POST("api/v1/invitations")
    suspend fun createInvitation(
        @Body body: CreateInvitationRequestDto,
    ): CreateInvitationResponseDto

    /**
     * Lists the caller's invitations, whose ids can be passed to revokeInvitation.
     */
    @GET("api/v1/invitations")
    suspend fun listInvitations(): InvitationListDto

    @DELETE("api/v1/invitations/{id}")
    suspend fun revokeInvitation(
        @Path("id") invitationId: String,
    )

    /**
     * Sends the token in the JSON body; resolving returns a preview only.
     */
    @POST("api/v1/invitations/resolve")
    suspend fun resolveInvitation(
        @Body body: InvitationTokenRequestDto,
    ): InvitationPreviewDto

    /**
     * Accepting uses the same token body as resolveInvitation and returns the acceptance result.
     */
    @POST("api/v1/invitations/accept")
    suspend fun acceptInvitation(
        @Body body: InvitationTokenRequestDto,
    ): AcceptInvitationResponseDto

    /**
     * Sends a friend request; the same request DTO type also drives ensureDirectConversation and
     * deleteEmptyDirectConversation.
     */
    @POST("api/v1/friend-requests")
    suspend fun requestFriend(
        @Body body: CreateFriendRequestDto,
    ): FriendRequestResponseDto

    /**
     * Lists friend requests with no filtering parameters.
     */
    @GET("api/v1/friend-requests")
    suspend fun friendRequests(): FriendRequestListDto

    /**
     * Lists current friends, separately from the pending requests returned by friendRequests.
     */
    @GET("api/v1/friends")
    suspend fun friends(): FriendListDto

    /**
     * Accepting returns a FriendshipResultDto, while decline and cancel return nothing.
     */
    @POST("api/v1/friend-requests/{requestId}/accept")
    suspend fun acceptFriendRequest(
        @Path("requestId") requestId: String,
    ): FriendshipResultDto

    /**
     * Declines a received friend request by id through a POST to its decline sub-route.
     */
    @POST("api/v1/friend-requests/{requestId}/decline")
    suspend fun declineFriendRequest(
        @Path("requestId") requestId: String,
    )

    /**
     * Uses DELETE on the request resource itself, a different route from decline.
     */
    @DELETE("api/v1/friend-requests/{requestId}")
    suspend fun cancelFriendRequest(
        @Path("requestId") requestId: String,
    )

    /** The caller's notes in [conversationId]. */
    @GET("api/v1/conversations/{conversationId}/notes")
    suspend fun notes(
        @Path("conversationId") conversationId: String,
    ): NoteListDto

    /** Create a note in [conversationId]. */
    @POST("api/v1/conversations/{conversationId}/notes")
    suspend fun createNote(
        @Path("conversationId") conversationId: String,
        @Body body: CreateNoteRequestDto,
    ): NoteDto

    /**
     * Fetches a note by its own id, without the conversation in the path.
     */
    @GET("api/v1/notes/{noteId}")
    suspend fun note(
        @Path("noteId") noteId: String,
    ): NoteDto

    /**
     * Deletes a note by id, unlike deleteNoteForMe, which targets the for-me sub-route.
     */
    @DELETE("api/v1/notes/{noteId}")
    suspend fun deleteNote(
        @Path("noteId") noteId: String,
    )

    /**
     * Targets api/v1/notes/{noteId}/for-me, a separate resource from the plain note delete above.
     */
    @DELETE("api/v1/notes/{noteId}/for-me")
    suspend fun deleteNoteForMe(
        @Path("noteId") noteId: String,
    )

    /** A note's revision history. */
    @GET("api/v1/notes/{noteId}/revisions")
    suspend fun revisions(
        @Path("noteId") noteId: String,
    ): RevisionListDto

    /** A download for one stored revision. */
    @GET("api/v1/notes/{noteId}/revisions/{revisionId}/download")
    suspend fun revisionDownload(
        @Path("noteId") noteId: String,
        @Path("revisionId") revisionId: String,
    ): RevisionDownloadDto

    /** Append a revision to a note. */
    @POST("api/v1/notes/{noteId}/revisions")
    suspend fun appendRevision(
        @Path("noteId") noteId: String,
        @Body body: AppendRevisionRequestDto,
    ): RevisionDto

    /**
     * Posts to the note's revisions/uploads sub-route and returns the authorization response for
     * the revision.
     */
    @POST("api/v1/notes/{noteId}/revisions/uploads")
    suspend fun authorizeRevision(
        @Path("noteId") noteId: String,
        @Body body: AuthorizeRevisionRequestDto,
    ): AuthorizeRevisionResponseDto

    /**
     * Removes a single revision; both the note id and the revision id go in the path.
     */
    @DELETE("api/v1/notes/{noteId}/revisions/{revisionId}")
    suspend fun removeRevision(
        @Path("noteId") noteId: String,
        @Path("revisionId") revisionId: String,
    )

    /** Open a live session in a conversation. */
    @POST("api/v1/conversations/{conversationId}/live-sessions")
    suspend fun openLiveSession(
        @Path("conversationId") conversationId: String,
        @Body body: CreateLiveSessionRequestDto,
    ): LiveSessionDto

    /**
     * Reads a live session by its own id rather than by conversation.
     */
    @GET("api/v1/live-sessions/{sessionId}")
    suspend fun liveSession(
        @Path("sessionId") sessionId: String,
    ): LiveSessionDto

    /** Join a live session. */
    @POST("api/v1/live-sessions/{sessionId}/members")
    suspend fun joinLiveSession(
        @Path("sessionId") sessionId: String,
    ): LiveSessionDto

    /** ICE configuration for a live session. */
    @POST("api/v1/live-sessions/{sessionId}/ice")
    suspend fun iceConfiguration(
        @Path("sessionId") sessionId: String,
    ): IceConfigurationDto

    /**
     * Posts one signal to the session; no response body is decoded.
     */
    @POST("api/v1/live-sessions/{sessionId}/signals")
    suspend fun postSignal(
        @Path("sessionId") sessionId: String,
        @Body body: PostSignalRequestDto,
    )

    /**
     * after is a Long query value, so ("s1", 42) requests
     * api/v1/live-sessions/s1/signals?after=42.
     */
    @GET("api/v1/live-sessions/{sessionId}/signals")
    suspend fun signals(
        @Path("sessionId") sessionId: String,
        @Query("after") after: Long,
    ): SignalPageDto

    /**
     * Uses the same after query shape as signals, but reads the session's sync route and returns a
     * sync DTO.
     */
    @GET("api/v1/live-sessions/{sessionId}/sync")
    suspend fun liveSessionSync(
        @Path("sessionId") sessionId: String,
        @Query("after") after: Long,
    ): SessionSyncDto

    /**
     * noteId is required and sent as a query parameter, such as ?noteId=n1, while conversationId
     * goes in the path.
     */
    @GET("api/v1/conversations/{conversationId}/live-sessions/current")
    suspend fun currentLiveSession(
        @Path("conversationId") conversationId: String,
        @Query("noteId") noteId: String,
    ): LiveSessionDto

    /**
     * A POST here creates a hold on the note and returns it; releaseLiveNote sends DELETE to the
     * same path.
     */
    @POST("api/v1/notes/{noteId}/hold")
    suspend fun holdLiveNote(
        @Path("noteId") noteId: String,
    ): HoldDto

    /**
     * When posting is null, Retrofit leaves the query parameter out, so the default call is a bare
     * DELETE on the hold.
     */
    @DELETE("api/v1/notes/{noteId}/hold")
    suspend fun releaseLiveNote(
        @Path("noteId") noteId: String,
        @Query("posting") posting: String? = null,
    )

    /**
     * Creates a live invite under the conversation; the invite routes below take an inviteId in
     * the path instead.
     */
    @POST("api/v1/conversations/{conversationId}/live-invites")
    suspend fun createLiveInvite(
        @Path("conversationId") conversationId: String,
        @Body body: CreateLiveInviteRequestDto,
    ): LiveInviteDto

    /**
     * Fetches bootstrap data for one invite by id.
     */
    @GET("api/v1/live-invites/{inviteId}/bootstrap")
    suspend fun liveInviteBootstrap(
        @Path("inviteId") inviteId: String,
    ): LiveInviteBootstrapDto

    /**
     * Accepts a live invite with a request body and decodes the acceptance.
     */
    @POST("api/v1/live-invites/{inviteId}/accept")
    suspend fun acceptLiveInvite(
        @Path("inviteId") inviteId: String,
        @Body body: AcceptLiveInviteRequestDto,
    ): LiveInviteAcceptanceDto

    /**
     * Fetches the invite's answer with a GET.
     */
    @GET("api/v1/live-invites/{inviteId}/answer")
    suspend fun liveInviteAnswer(
        @Path("inviteId") inviteId: String,
    ): LiveInviteAnswerDto

    /**
     * Fetches the invite's ICE configuration with a POST, as iceConfiguration does for sessions.
     */
    @POST("api/v1/live-invites/{inviteId}/ice")
    suspend fun liveInviteIce(
        @Path("inviteId") inviteId: String,
    ): LiveInviteIceDto

    /**
     * Posts a batch of candidates and returns the batch DTO.
     */
    @POST("api/v1/live-invites/{inviteId}/candidates")
    suspend fun postLiveInviteCandidates(
        @Path("inviteId") inviteId: String,
        @Body body: PostLiveInviteCandidatesRequestDto,
    ): LiveInviteCandidateBatchDto

    /**
     * Here after is an Int, unlike the Long cursor on the session routes, so after = 3 gives
     * ?after=3.
     */
    @GET("api/v1/live-invites/{inviteId}/candidates")
    suspend fun liveInviteCandidates(
        @Path("inviteId") inviteId: String,
        @Query("after") after: Int,
    ): LiveInviteCandidatesDto

    /**
     * Omitting body sends a default CancelLiveInviteRequestDto, which is filled in on the Kotlin
     * caller side.
     */
    @POST("api/v1/live-invites/{inviteId}/cancel")
    suspend fun cancelLiveInvite(
        @Path("inviteId") inviteId: String,
        @Body body: CancelLiveInviteRequestDto = CancelLiveInviteRequestDto(),
    ): LiveInviteCancellationDto

    /** Register an uploaded media object. */
    @POST("api/v1/media")
    suspend fun registerMedia(
        @Body body: RegisterMediaRequestDto,
    ): MediaObjectDto

    /**
     * Reads media metadata by id; the download route below is a separate call.
     */
    @GET("api/v1/media/{mediaId}")
    suspend fun media(
        @Path("mediaId") mediaId: String,
    ): MediaObjectDto

    /**
     * Returns download information for one media object.
     */
    @GET("api/v1/media/{mediaId}/download")
    suspend fun mediaDownload(
        @Path("mediaId") mediaId: String,
    ): MediaDownloadDto

    /**
     * Requests upload authorization; registering the uploaded object is a separate call to
     * registerMedia.
     */
    @POST("api/v1/media/uploads")
    suspend fun authorizeUpload(
        @Body body: CreateUploadRequestDto,
    ): CreateUploadResponseDto

    /** Store this installation's FCM push token. */
    @PUT("api/v1/devices/me/fcm-token")
    suspend fun updateFcmToken(@Body body: UpdateFcmTokenRequestDto)

    /** The account's devices. */
    @GET("api/v1/devices")
    suspend fun listDevices(): DeviceListDto

    /** Rename the current installation. */
    @PATCH("api/v1/devices/me")
    suspend fun updateDeviceName(@Body body: UpdateDeviceNameRequestDto): UpdateDeviceNameResponseDto

    /** Clears the stored FCM token by sending a null value. */
    @PUT("api/v1/devices/me/fcm-token")
    suspend fun clearFcmToken(
        @Body body: JsonObject = JsonObject(mapOf("fcmToken" to JsonNull)),
    )
}
