/*
 * Replacement of the app's backend for runs and tests (not the real service): direct and group
 * conversations, members and roles, ownership, removals and rejoin, and group links by short code.
 */
package stubs.backend

/** A member's place in a conversation. */
internal class Member(var role: String, val joinedAt: Long)

/** A removal from a group; [rejoinAllowed] lets the user back in through a link. */
internal class Removal(val removedAt: Long, var rejoinAllowed: Boolean = false)

/** A DIRECT or GROUP conversation. */
internal class Conversation(val conversationId: String, val type: String, var name: String?, val createdAt: Long) {
    var updatedAt = createdAt
    var ownerUserId: String? = null
    var avatarMediaId: String? = null
    var membershipVersion = 1
    val members = LinkedHashMap<String, Member>()
    val removals = LinkedHashMap<String, Removal>()
    val hiddenFor = HashSet<String>()
}

/** A share-to-join link of a group. */
internal class GroupLink(
    val invitationId: String,
    val conversationId: String,
    val shortCode: String,
    val token: String,
    val createdAt: Long,
    val expiresAt: Long,
) {
    var revokedAt: Long? = null
    var acceptanceCount = 0
    val active get() = revokedAt == null && expiresAt > now()
    val url get() = "nibi://join/$shortCode"
}

internal object Conversations {
    private const val MAX_GROUP_MEMBERS = 50
    private const val DEFAULT_LINK_SECONDS = 7 * 24 * 3600L

    val routes = listOf(
        Route("POST", "conversations/direct") { call ->
            val peer = call.need("userId")
            if (Social.between(call.user.userId, peer) == null) fail(403, "FORBIDDEN")
            val existing = directBetween(call.user.userId, peer)
            val conversation = existing ?: direct(call.user.userId, peer)
            conversation.hiddenFor -= call.user.userId
            obj("conversationId" to conversation.conversationId, "created" to (existing == null), "peerUserId" to peer)
        },
        Route("DELETE", "conversations/direct") { call ->
            val conversation = directBetween(call.user.userId, call.need("userId")) ?: fail(404, "NOT_FOUND")
            if (Store.notes.values.any { it.conversationId == conversation.conversationId }) fail(409, "CONVERSATION_NOT_EMPTY")
            delete(conversation)
        },
        Route("POST", "conversations") { call ->
            val name = call.need("name").trim()
            val group = Conversation(newId("cnv_"), "GROUP", name, now())
            group.ownerUserId = call.user.userId
            group.members[call.user.userId] = Member("OWNER", group.createdAt)
            Store.conversations[group.conversationId] = group
            groupDto(group, call.user.userId)
        },
        Route("GET", "conversations") { call ->
            val me = call.user.userId
            obj("conversations" to Store.conversations.values.filter { me in it.members && me !in it.hiddenFor }.map { c ->
                val notes = Notes.visible(c, me)
                val latest = notes.filter { it.current != null }.maxByOrNull { it.updatedAt }
                obj("conversationId" to c.conversationId, "type" to c.type, "createdAt" to c.createdAt,
                    "updatedAt" to c.updatedAt, "name" to c.name, "ownerUserId" to c.ownerUserId,
                    "membershipVersion" to c.membershipVersion,
                    "members" to c.members.map { (id, m) -> obj("userId" to id, "displayName" to Store.user(id).displayName, "role" to m.role) },
                    "latestNote" to latest?.let { obj("noteId" to it.noteId, "revisionId" to it.current!!.revisionId, "updatedAt" to it.updatedAt) },
                    "liveNotes" to notes.mapNotNull { n ->
                        n.live?.takeIf { !it.ended }?.let { obj("noteId" to n.noteId, "startedByUserId" to it.startedBy, "startedAt" to it.startedAt) }
                    })
            })
        },
        Route("GET", "conversations/{conversationId}") { call -> groupDto(member(call), call.user.userId) },
        Route("PATCH", "conversations/{conversationId}") { call ->
            val group = manager(call)
            call.str("name")?.let { group.name = it.trim().ifEmpty { fail(400, "VALIDATION_ERROR") } }
            call.str("avatarMediaId")?.let { group.avatarMediaId = Store.media[it]?.mediaId ?: fail(404, "NOT_FOUND") }
            group.updatedAt = now()
            groupDto(group, call.user.userId)
        },
        Route("GET", "conversations/{conversationId}/members") { call ->
            val c = member(call)
            obj("conversationId" to c.conversationId, "membershipVersion" to c.membershipVersion,
                "members" to c.members.map { (id, m) ->
                    obj("userId" to id, "displayName" to Store.user(id).displayName, "role" to m.role, "joinedAt" to m.joinedAt)
                })
        },
        Route("POST", "conversations/{conversationId}/members") { call ->
            val group = manager(call)
            val userId = Store.user(call.need("userId")).userId
            if (userId !in group.members) {
                if (group.members.size >= MAX_GROUP_MEMBERS) fail(409, "GROUP_FULL")
                join(group, userId)
            }
        },
        Route("POST", "conversations/{conversationId}/members/{userId}/rejoin") { call ->
            val removal = manager(call).removals[call.param("userId")] ?: fail(404, "NOT_FOUND")
            removal.rejoinAllowed = true
        },
        Route("DELETE", "conversations/{conversationId}/members/{userId}") { call ->
            val target = call.param("userId").let { if (it == "me") call.user.userId else it }
            if (target == call.user.userId) leave(group(call), target) else remove(call, target)
        },
        Route("PATCH", "conversations/{conversationId}/members/{userId}") { call ->
            val group = group(call)
            if (group.ownerUserId != call.user.userId) fail(403, "FORBIDDEN")
            val member = group.members[call.param("userId")]?.takeIf { it.role != "OWNER" } ?: fail(404, "NOT_FOUND")
            member.role = call.need("role").takeIf { it == "ADMIN" || it == "MEMBER" } ?: fail(400, "VALIDATION_ERROR")
            changed(group)
        },
        Route("POST", "conversations/{conversationId}/ownership") { call ->
            val group = group(call)
            if (group.ownerUserId != call.user.userId) fail(403, "FORBIDDEN")
            val next = call.need("userId")
            val member = group.members[next] ?: fail(404, "NOT_FOUND")
            if (next != call.user.userId) {
                member.role = "OWNER"
                group.members.getValue(call.user.userId).role = "ADMIN"
                group.ownerUserId = next
                changed(group)
            }
            groupDto(group, call.user.userId)
        },
        Route("DELETE", "conversations/{conversationId}/me") { call -> member(call).hiddenFor += call.user.userId },
        Route("GET", "conversations/{conversationId}/removals") { call ->
            val group = manager(call)
            obj("conversationId" to group.conversationId, "removals" to group.removals.map { (id, r) ->
                obj("userId" to id, "displayName" to Store.user(id).displayName, "removedAt" to r.removedAt, "rejoinAllowed" to r.rejoinAllowed)
            })
        },
        Route("POST", "conversations/{conversationId}/invitations") { call ->
            val group = group(call)
            val createdAt = now()
            val link = GroupLink(newId("gin_"), group.conversationId, newId("", 8), newId("", 32), createdAt,
                createdAt + 1000 * (call.long("expiresInSeconds") ?: DEFAULT_LINK_SECONDS))
            Store.groupLinks[link.invitationId] = link
            obj("invitationId" to link.invitationId, "conversationId" to group.conversationId, "shortCode" to link.shortCode,
                "token" to link.token, "url" to link.url, "expiresAt" to link.expiresAt)
        },
        Route("GET", "conversations/{conversationId}/invitations") { call ->
            val group = group(call)
            obj("conversationId" to group.conversationId, "invitations" to
                Store.groupLinks.values.filter { it.conversationId == group.conversationId }.map {
                    obj("invitationId" to it.invitationId, "expiresAt" to it.expiresAt, "revokedAt" to it.revokedAt,
                        "createdAt" to it.createdAt, "acceptanceCount" to it.acceptanceCount, "active" to it.active, "url" to it.url)
                })
        },
        Route("DELETE", "conversations/{conversationId}/invitations/{invitationId}") { call ->
            val group = group(call)
            val link = Store.groupLinks[call.param("invitationId")]?.takeIf { it.conversationId == group.conversationId }
                ?: fail(404, "NOT_FOUND")
            if (link.revokedAt == null) link.revokedAt = now()
            Unit
        },
        Route("POST", "group-invitations/resolve") { call ->
            val (link, group) = link(call.need("token"))
            val me = call.user.userId
            obj("invitationId" to link.invitationId, "conversationId" to group.conversationId, "name" to group.name,
                "ownerUserId" to group.ownerUserId, "membershipVersion" to group.membershipVersion,
                "memberCount" to group.members.size, "expiresAt" to link.expiresAt, "alreadyMember" to (me in group.members),
                "removed" to (group.removals[me]?.rejoinAllowed == false), "full" to (group.members.size >= MAX_GROUP_MEMBERS),
                "avatarMediaId" to group.avatarMediaId)
        },
        Route("POST", "group-invitations/accept") { call ->
            val (link, group) = link(call.need("token"))
            val me = call.user.userId
            val already = me in group.members
            if (!already) {
                if (group.removals[me]?.rejoinAllowed == false) fail(403, "REMOVED_FROM_GROUP")
                if (group.members.size >= MAX_GROUP_MEMBERS) fail(409, "GROUP_FULL")
                join(group, me)
                link.acceptanceCount++
            }
            group.hiddenFor -= me
            obj("joined" to !already, "alreadyMember" to already, "conversationId" to group.conversationId,
                "name" to group.name, "ownerUserId" to group.ownerUserId, "membershipVersion" to group.membershipVersion,
                "memberCount" to group.members.size, "myRole" to group.members.getValue(me).role)
        },
        Route("POST", "group-invitations/avatar") { call ->
            val (_, group) = link(call.need("token"))
            Notes.mediaDownload(Store.media[group.avatarMediaId ?: fail(404, "NOT_FOUND")] ?: fail(404, "NOT_FOUND"))
        },
    )

    fun directBetween(one: String, other: String) = Store.conversations.values.firstOrNull {
        it.type == "DIRECT" && one in it.members && other in it.members
    }

    /** The direct conversation of the two users, made when missing. */
    fun direct(one: String, other: String): Conversation = directBetween(one, other)
        ?: Conversation(newId("cnv_"), "DIRECT", null, now()).also { c ->
            listOf(one, other).forEach { c.members[it] = Member("MEMBER", c.createdAt) }
            Store.conversations[c.conversationId] = c
        }

    /** Forgets [conversation] with its notes and links. */
    fun delete(conversation: Conversation) {
        Store.conversations.remove(conversation.conversationId)
        Store.notes.values.removeIf { it.conversationId == conversation.conversationId }
        Store.groupLinks.values.removeIf { it.conversationId == conversation.conversationId }
    }

    /** The path's conversation; the caller must be a member. */
    fun member(call: Call): Conversation = member(call.param("conversationId"), call.user.userId)

    fun member(conversationId: String, userId: String): Conversation {
        val c = Store.conversations[conversationId] ?: fail(404, "NOT_FOUND")
        if (userId !in c.members) fail(403, if (c.removals.containsKey(userId)) "REMOVED_FROM_GROUP" else "FORBIDDEN")
        return c
    }

    private fun group(call: Call) = member(call).takeIf { it.type == "GROUP" } ?: fail(404, "NOT_FOUND")

    /** The path's group; the caller must be its owner or an admin. */
    private fun manager(call: Call) = group(call).also {
        if (it.members.getValue(call.user.userId).role == "MEMBER") fail(403, "FORBIDDEN")
    }

    private fun changed(group: Conversation) {
        group.membershipVersion++
        group.updatedAt = now()
    }

    private fun join(group: Conversation, userId: String) {
        group.removals.remove(userId)
        group.members[userId] = Member("MEMBER", now())
        changed(group)
    }

    private fun remove(call: Call, target: String) {
        val group = manager(call)
        val member = group.members[target] ?: fail(404, "NOT_FOUND")
        if (member.role == "OWNER" || (member.role == "ADMIN" && group.ownerUserId != call.user.userId)) fail(403, "FORBIDDEN")
        group.members.remove(target)
        group.removals[target] = Removal(now())
        changed(group)
    }

    /** The caller leaves; an owner hands the group to an admin (or the longest member), the last one ends it. */
    private fun leave(group: Conversation, me: String) {
        group.members.remove(me)
        if (group.members.isEmpty()) return delete(group)
        if (group.ownerUserId == me) {
            val next = group.members.entries.firstOrNull { it.value.role == "ADMIN" } ?: group.members.entries.first()
            next.value.role = "OWNER"
            group.ownerUserId = next.key
        }
        changed(group)
    }

    private fun groupDto(c: Conversation, me: String) = obj(
        "conversationId" to c.conversationId, "type" to c.type,
        "name" to (c.name ?: c.members.keys.firstOrNull { it != me }?.let { Store.user(it).displayName } ?: ""),
        "ownerUserId" to (c.ownerUserId ?: ""), "membershipVersion" to c.membershipVersion, "memberCount" to c.members.size,
        "myRole" to c.members.getValue(me).role, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt,
    )

    /** The active link for a token or short code, with its group; unknown, revoked and expired ones are refused. */
    private fun link(token: String): Pair<GroupLink, Conversation> {
        val link = Store.groupLinks.values.firstOrNull { it.token == token || it.shortCode == token } ?: fail(404, "INVALID_INVITATION")
        if (link.revokedAt != null) fail(410, "INVITATION_REVOKED")
        if (link.expiresAt <= now()) fail(410, "INVITATION_EXPIRED")
        return link to (Store.conversations[link.conversationId] ?: fail(404, "INVALID_INVITATION"))
    }
}
