package app.pritanix.navigation

/**
 * Route patterns, argument names and route builders for the app's navigation graph.
 */
object Destinations {
    // Auth graph
    const val ONBOARDING = "onboarding"
    const val HOME = "home"

    // Main flow
    const val CONVERSATION = "conversation/{conversationId}"
    /**
     * Must equal the placeholder name in CONVERSATION, DRAFT, GROUP and WIDGET_ENTRY, or the
     * argument lookup finds nothing.
     */
    const val CONVERSATION_ID_ARG = "conversationId"
    const val SETTINGS = "settings"

    // The invite screen; the tab it shows is chosen by the [INVITE_PANE_ARG] query arg.
    const val INVITE = "invite"
    const val INVITE_PANE_ARG = "invitePane"
    const val SHOW_NEWEST = "showNewest"

    // Composer, group settings, new group, note canvas, note history, widget trampoline and
    // direct-send peer compose.
    const val DRAFT = "draft/{conversationId}?start={start}"
    /**
     * Shares the name "start" with WIDGET_START_ARG, so both keys read the same query argument.
     */
    const val NEW_NOTE_START_ARG = "start"
    const val GROUP = "group/{conversationId}"
    /**
     * group("new") builds this same string, so a conversation whose id is "new" cannot be told
     * apart from this route.
     */
    const val NEW_GROUP = "group/new"
    const val NOTE = "note/{noteId}"
    const val NOTE_ID_ARG = "noteId"
    // Revision history of a note; the optional `revisionId` opens that revision.
    const val NOTE_HISTORY = "note/{noteId}/history?revisionId={revisionId}"
    const val REVISION_ID_ARG = "revisionId"
    /**
     * widgetEntry builds only the path, so the noteId, start and source query arguments are never
     * set through it.
     */
    const val WIDGET_ENTRY = "widget/{conversationId}?noteId={noteId}&start={start}&source={source}"
    const val PEER_DRAFT = "peer/{peerUserId}"
    const val PEER_USER_ARG = "peerUserId"
    const val WIDGET_SOURCE_ARG = "source"
    const val WIDGET_START_ARG = "start"
    // Tags a compose entry opened from the S Pen.
    const val WIDGET_SOURCE_SPEN = "spen"

    // The canvas launch route, keyed by a draft key.
    const val CANVAS = "canvas/{draftKey}"
    const val CANVAS_KEY_ARG = "draftKey"

    /** The invite-preview route; the invite token is the path segment. */
    const val INVITE_PREVIEW = "invite-preview/{token}"
    const val INVITE_TOKEN_ARG = "token"

    /** The live-invite route; the path segment is the invite id. */
    const val LIVE_INVITE = "live-invite/{inviteId}"
    /**
     * The first path segment of LIVE_INVITE. Keep the two in step.
     */
    const val LIVE_INVITE_HOST = "live-invite"
    const val LIVE_INVITE_ID_ARG = "inviteId"

    /** The join-preview route for a share-to-join code. */
    const val JOIN_PREVIEW = "join-preview/{code}"
    const val JOIN_CODE_ARG = "code"

    /** The route to one conversation by id. */
    fun conversation(conversationId: String) = "conversation/$conversationId"

    /** The invite screen on the given [pane]. */
    fun invite(pane: String) = "invite?$INVITE_PANE_ARG=$pane"

    /** The canvas launch route, carrying the opaque draft key. */
    fun canvas(draftKey: String): String = "canvas/$draftKey"

    /**
     * The composer route for [conversationId] with an optional [start] action. A null [start]
     * adds no query string.
     */
    fun draft(
        conversationId: String,
        start: String? = null,
    ): String {
        // The argument is inserted without encoding. For example, draft("c1", "reply") gives
        // "draft/c1?start=reply". A '/', '?', '&' or '#' in either argument changes the route's
        // shape.
        val startArg = if (start != null) "?$NEW_NOTE_START_ARG=$start" else ""
        return "draft/$conversationId$startArg"
    }

    fun note(noteId: String): String = "note/$noteId"

    /** The widget/tile trampoline for [conversationId]. */
    fun widgetEntry(conversationId: String): String = "widget/$conversationId"

    /** The revision-history route; [revisionId] (optional) opens that revision. */
    fun noteHistory(
        noteId: String,
        revisionId: String? = null,
    ): String {
        // For example, noteHistory("n1", "r2") gives "note/n1/history?revisionId=r2", and
        // noteHistory("n1") gives "note/n1/history".
        val revArg = if (revisionId != null) "?$REVISION_ID_ARG=$revisionId" else ""
        return "note/$noteId/history$revArg"
    }

    fun invitePreview(token: String): String = "invite-preview/$token"

    fun group(conversationId: String): String = "group/$conversationId"

    fun joinPreview(code: String): String = "join-preview/$code"

    /** The direct-send compose for [peerUserId]. */
    fun peerDraft(peerUserId: String): String = "peer/$peerUserId"

    /** The live-invite route for [inviteId]. */
    fun liveInvite(inviteId: String): String = "live-invite/$inviteId"

    /** The live-diagnostic screen route. */
    const val LIVE_DIAGNOSTIC = "live-diagnostic"

    // The live one-to-one session route; the partner's name is an optional query arg.
    const val PARTNER_NAME_ARG = "name"
    const val PARTNERED = "partnered/{peerUserId}?name={name}"
}
