/*
 * Replacement of the app's backend for runs and tests (not the real service): relationships,
 * friend and partner requests, and invitation links (create, list, revoke, resolve, accept, expiry).
 */
package stubs.backend

/** A FRIEND or PARTNER relationship between two users. */
internal class Relationship(val relationshipId: String, val a: String, val b: String, var type: String, val createdAt: Long) {
    fun other(userId: String) = if (a == userId) b else a
}

/** A friend ([kind] FRIEND) or partner ([kind] PARTNER) request. */
internal class PeerRequest(val requestId: String, val kind: String, val from: String, val to: String) {
    var status = "PENDING"
}

/** An invitation link for a relationship. */
internal class Invitation(
    val invitationId: String,
    val inviterUserId: String,
    val relationshipType: String,
    val token: String,
    val createdAt: Long,
    val expiresAt: Long,
) {
    var revokedAt: Long? = null
    var acceptanceCount = 0
    val active get() = revokedAt == null && expiresAt > now()
    val url get() = "nibi://invite/$token"
}

internal object Social {
    private const val DEFAULT_EXPIRY_SECONDS = 7 * 24 * 3600L

    val routes = listOf(
        Route("GET", "relationships") { call ->
            obj("relationships" to relationshipsOf(call.user.userId).map {
                obj("relationshipId" to it.relationshipId, "type" to it.type, "createdAt" to it.createdAt,
                    "peer" to Accounts.summary(Store.user(it.other(call.user.userId))))
            })
        },
        Route("PATCH", "relationships/{userId}") { call ->
            val relationship = between(call.user.userId, call.param("userId")) ?: fail(404, "NOT_FOUND")
            val type = call.need("type").takeIf { it == "FRIEND" || it == "PARTNER" } ?: fail(400, "VALIDATION_ERROR")
            if (type == "PARTNER" && !canPartner(relationship.a, relationship.b)) fail(409, "ALREADY_PARTNERED")
            relationship.type = type
            obj("relationshipId" to relationship.relationshipId, "type" to type)
        },
        Route("DELETE", "relationships/{userId}") { call ->
            val peer = call.param("userId")
            val relationship = between(call.user.userId, peer) ?: fail(404, "NOT_FOUND")
            Store.relationships.remove(relationship)
            val direct = Conversations.directBetween(call.user.userId, peer)
            direct?.let { Conversations.delete(it) }
            obj("removed" to true, "peerUserId" to peer, "conversationId" to direct?.conversationId)
        },
        Route("GET", "friends") { call ->
            obj("friends" to relationshipsOf(call.user.userId).map {
                val peer = Store.user(it.other(call.user.userId))
                obj("userId" to peer.userId, "displayName" to peer.displayName, "relationshipId" to it.relationshipId,
                    "relationshipType" to it.type, "since" to it.createdAt)
            })
        },
        Route("POST", "friend-requests") { request(it, "FRIEND") },
        Route("GET", "friend-requests") { requests(it, "FRIEND") },
        Route("POST", "friend-requests/{requestId}/accept") { accept(it, "FRIEND") },
        Route("POST", "friend-requests/{requestId}/decline") { close(it, "FRIEND", incoming = true, "DECLINED") },
        Route("DELETE", "friend-requests/{requestId}") { close(it, "FRIEND", incoming = false, "CANCELLED") },
        Route("POST", "partner-requests") { request(it, "PARTNER") },
        Route("GET", "partner-requests") { requests(it, "PARTNER") },
        Route("POST", "partner-requests/{requestId}/accept") { accept(it, "PARTNER") },
        Route("POST", "partner-requests/{requestId}/decline") { close(it, "PARTNER", incoming = true, "DECLINED") },
        Route("DELETE", "partner-requests/{requestId}") { close(it, "PARTNER", incoming = false, "CANCELLED") },
        Route("POST", "invitations") { call ->
            val type = call.need("relationshipType").takeIf { it == "FRIEND" || it == "PARTNER" } ?: fail(400, "VALIDATION_ERROR")
            val createdAt = now()
            val expiresAt = createdAt + 1000 * (call.long("expiresInSeconds") ?: DEFAULT_EXPIRY_SECONDS)
            val invitation = Invitation(newId("inv_"), call.user.userId, type, newId("", 32), createdAt, expiresAt)
            Store.invitations[invitation.invitationId] = invitation
            obj("invitationId" to invitation.invitationId, "relationshipType" to type, "token" to invitation.token,
                "url" to invitation.url, "expiresAt" to expiresAt)
        },
        Route("GET", "invitations") { call ->
            obj("invitations" to Store.invitations.values.filter { it.inviterUserId == call.user.userId }.map {
                obj("invitationId" to it.invitationId, "relationshipType" to it.relationshipType, "expiresAt" to it.expiresAt,
                    "revokedAt" to it.revokedAt, "createdAt" to it.createdAt, "acceptanceCount" to it.acceptanceCount,
                    "active" to it.active, "url" to it.url)
            })
        },
        Route("DELETE", "invitations/{id}") { call ->
            val invitation = Store.invitations[call.param("id")]?.takeIf { it.inviterUserId == call.user.userId }
                ?: fail(404, "NOT_FOUND")
            if (invitation.revokedAt == null) invitation.revokedAt = now()
            Unit
        },
        Route("POST", "invitations/resolve") { call ->
            val invitation = valid(call.need("token"))
            val inviter = Store.user(invitation.inviterUserId)
            obj("invitationId" to invitation.invitationId, "relationshipType" to invitation.relationshipType,
                "expiresAt" to invitation.expiresAt, "inviter" to Accounts.summary(inviter),
                "isSelfInvite" to (inviter.userId == call.user.userId),
                "existingRelationshipType" to between(inviter.userId, call.user.userId)?.type)
        },
        Route("POST", "invitations/accept", handler = ::acceptInvitation),
    )

    fun relationshipsOf(userId: String) = Store.relationships.filter { it.a == userId || it.b == userId }

    fun between(one: String, other: String) =
        Store.relationships.firstOrNull { (it.a == one && it.b == other) || (it.a == other && it.b == one) }

    /** The user [userId] is partnered with, if any. */
    fun partnerOf(userId: String) = relationshipsOf(userId).firstOrNull { it.type == "PARTNER" }?.other(userId)

    private fun canPartner(one: String, other: String) =
        partnerOf(one).let { it == null || it == other } && partnerOf(other).let { it == null || it == one }

    /** Makes (or upgrades to) a relationship of [type] between the two users. */
    private fun relate(one: String, other: String, type: String): Relationship {
        val relationship = between(one, other)
            ?: Relationship(newId("rel_"), one, other, "FRIEND", now()).also { Store.relationships += it }
        if (type == "PARTNER") relationship.type = "PARTNER"
        return relationship
    }

    private fun request(call: Call, kind: String): Any {
        val me = call.user.userId
        val other = Store.user(call.need("userId")).userId
        if (other == me) fail(400, "VALIDATION_ERROR")
        val existing = between(me, other)
        val otherName = Store.user(other).displayName
        if (existing != null && (kind == "FRIEND" || existing.type == "PARTNER")) {
            return response(kind, "ACCEPTED", null, other, otherName, true, existing)
        }
        if (kind == "PARTNER" && !canPartner(me, other)) fail(409, "ALREADY_PARTNERED")
        val incoming = Store.requests.values.firstOrNull { it.kind == kind && it.status == "PENDING" && it.from == other && it.to == me }
        if (incoming != null) {
            incoming.status = "ACCEPTED"
            return response(kind, "ACCEPTED", incoming.requestId, other, otherName, false, relate(me, other, kind))
        }
        val pending = Store.requests.values.firstOrNull { it.kind == kind && it.status == "PENDING" && it.from == me && it.to == other }
            ?: PeerRequest(newId("req_"), kind, me, other).also { Store.requests[it.requestId] = it }
        return response(kind, "PENDING", pending.requestId, other, otherName, false, null)
    }

    private fun response(kind: String, status: String, requestId: String?, other: String, name: String, already: Boolean, relationship: Relationship?) =
        obj("status" to status, "requestId" to requestId, "otherUserId" to other, "otherDisplayName" to name,
            (if (kind == "FRIEND") "alreadyFriends" else "alreadyPartners") to already,
            "relationshipId" to relationship?.relationshipId,
            "relationshipType" to relationship?.type.takeIf { kind == "FRIEND" })

    private fun requests(call: Call, kind: String): Any {
        val me = call.user.userId
        val pending = Store.requests.values.filter { it.kind == kind && it.status == "PENDING" }
        fun dto(r: PeerRequest, direction: String, other: String) = obj("requestId" to r.requestId, "direction" to direction,
            "status" to r.status, "otherUserId" to other, "otherDisplayName" to Store.user(other).displayName)
        return obj("incoming" to pending.filter { it.to == me }.map { dto(it, "INCOMING", it.from) },
            "outgoing" to pending.filter { it.from == me }.map { dto(it, "OUTGOING", it.to) })
    }

    private fun accept(call: Call, kind: String): Any {
        val request = Store.requests[call.param("requestId")]
            ?.takeIf { it.kind == kind && it.to == call.user.userId } ?: fail(404, "NOT_FOUND")
        if (request.status != "PENDING") fail(409, "REQUEST_CLOSED")
        if (kind == "PARTNER" && !canPartner(request.from, request.to)) fail(409, "ALREADY_PARTNERED")
        request.status = "ACCEPTED"
        val relationship = relate(request.from, request.to, kind)
        val other = Store.user(request.from)
        return response(kind, "ACCEPTED", request.requestId, other.userId, other.displayName, false, relationship)
    }

    private fun close(call: Call, kind: String, incoming: Boolean, status: String) {
        val request = Store.requests[call.param("requestId")]?.takeIf {
            it.kind == kind && (if (incoming) it.to else it.from) == call.user.userId
        } ?: fail(404, "NOT_FOUND")
        if (request.status != "PENDING") fail(409, "REQUEST_CLOSED")
        request.status = status
    }

    /** The invitation behind [token]; unknown, revoked and expired links are refused. */
    private fun valid(token: String): Invitation {
        val invitation = Store.invitations.values.firstOrNull { it.token == token } ?: fail(404, "INVALID_INVITATION")
        if (invitation.revokedAt != null) fail(410, "INVITATION_REVOKED")
        if (invitation.expiresAt <= now()) fail(410, "INVITATION_EXPIRED")
        return invitation
    }

    private fun acceptInvitation(call: Call): Any {
        val invitation = valid(call.need("token"))
        val me = call.user.userId
        val inviter = Store.user(invitation.inviterUserId)
        if (inviter.userId == me) fail(400, "VALIDATION_ERROR")
        val partnerOk = canPartner(me, inviter.userId)
        val effective = if (invitation.relationshipType == "PARTNER" && !partnerOk) "FRIEND" else invitation.relationshipType
        val relationship = relate(me, inviter.userId, effective)
        invitation.acceptanceCount++
        val conversation = Conversations.direct(me, inviter.userId)
        return obj("relationshipId" to relationship.relationshipId, "requestedType" to invitation.relationshipType,
            "effectiveType" to relationship.type, "downgraded" to (effective != invitation.relationshipType),
            "downgradeReason" to (if (effective != invitation.relationshipType) "ALREADY_PARTNERED" else null),
            "conversationId" to conversation.conversationId,
            "peer" to obj("userId" to inviter.userId, "displayName" to inviter.displayName,
                "devices" to Accounts.peerDevices(inviter.userId)))
    }
}
