/*
 * Replacement of the app's backend for runs and tests (not the real service): the in-memory state
 * of stubs.backend.BackendServer. Every handler runs holding the Store monitor.
 */
package stubs.backend

/** All server state; [reset] empties it. */
internal object Store {
    /** The server's own base URL, for upload/download slot URLs. */
    lateinit var baseUrl: String

    val users = LinkedHashMap<String, User>()
    val usersByUid = HashMap<String, User>()
    val devices = LinkedHashMap<String, Device>()
    val relationships = ArrayList<Relationship>()
    val requests = LinkedHashMap<String, PeerRequest>()
    val invitations = LinkedHashMap<String, Invitation>()
    val conversations = LinkedHashMap<String, Conversation>()
    val groupLinks = LinkedHashMap<String, GroupLink>()
    val notes = LinkedHashMap<String, Note>()
    val pendingRevisions = HashMap<String, PendingRevision>()
    val media = LinkedHashMap<String, Media>()
    val pendingMedia = HashMap<String, Media>()
    val slots = HashMap<String, Slot>()
    val blobs = HashMap<String, ByteArray>()
    val sessions = LinkedHashMap<String, LiveSession>()
    val liveInvites = LinkedHashMap<String, LiveInvite>()

    fun reset(url: String) {
        baseUrl = url
        listOf(users, usersByUid, devices, requests, invitations, conversations, groupLinks, notes, pendingRevisions,
            media, pendingMedia, slots, blobs, sessions, liveInvites).forEach { it.clear() }
        relationships.clear()
    }

    fun user(userId: String): User = users[userId] ?: fail(404, "NOT_FOUND")
}
