/*
 * Builds the app's Compose navigation graph: each destination is a string route pattern whose
 * arguments are read back from the back stack entry and handed to a screen, and each screen gets
 * callbacks that move the shared NavHostController. Some destinations pass one-shot flags through
 * back stack entries' saved-state handles ("showNewest", OPEN_ADD_MENU and FROM_WIDGET). The
 * sender sets the flag on the target entry, usually right after navigating, while the target entry
 * is still the current one; the receiving composable reads it and writes it back to false when
 * consumed. The private helpers at the end rebuild home as the root, decide between popping and
 * going home, and open drafts from the new-note chooser.
 */
package app.pritanix.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink

import app.pritanix.BuildConfig
import app.pritanix.core.ui.nibi.OpeningPicture
import app.pritanix.feature.canvas.CanvasScreen
import app.pritanix.feature.canvas.NewNoteChooser
import app.pritanix.feature.canvas.NewNoteOptionsCard
import app.pritanix.feature.canvas.NewNoteStart
import app.pritanix.feature.canvas.NoteHistoryScreen
import app.pritanix.feature.conversations.ConversationScreen
import app.pritanix.feature.conversations.GroupScreen
import app.pritanix.feature.conversations.HomeMenuAction
import app.pritanix.feature.conversations.HomeScreen
import app.pritanix.feature.conversations.NewGroupScreen
import app.pritanix.feature.conversations.NewNoteChooserSlot
import app.pritanix.feature.invitations.InvitePane
import app.pritanix.feature.invitations.InvitePreviewScreen
import app.pritanix.feature.invitations.InviteScreen
import app.pritanix.feature.invitations.JoinPreviewScreen
import app.pritanix.feature.invitations.OnboardingScreen
import app.pritanix.feature.invitations.PartneredScreen
import app.pritanix.feature.widget.WidgetEntryScreen
import app.pritanix.live.LiveInviteJoinScreen
import app.pritanix.settings.SettingsScreen

// Enter/exit transitions are a short fade on every navigation.
private const val SCREEN_FADE_MILLIS = 150
// Duration of the grow-in when a note opens from its card.
private const val CANVAS_GROW_MILLIS = 280

/**
 * Hosts the whole graph; startDestination must be one of the route strings registered below, and
 * onLeaveApp lets the caller leave the app once widget flows have reset the stack to home.
 */
@Composable
fun NibiNavHost(
    startDestination: String,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    onLeaveApp: () -> Unit = {},
) {
    // Default transitions apply to every destination; only the note route overrides its enter
    // transition.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        enterTransition = { fadeIn(tween(SCREEN_FADE_MILLIS)) },
        exitTransition = { fadeOut(tween(SCREEN_FADE_MILLIS)) },
        popEnterTransition = { fadeIn(tween(SCREEN_FADE_MILLIS)) },
        popExitTransition = { fadeOut(tween(SCREEN_FADE_MILLIS)) },
    ) {
        // First-run registration; once registered the user lands on home.
        composable("onboarding") {
            OnboardingScreen(
                onRegistered = {
                    navController.navigate("home") {
                        // Removing onboarding as well means back from home cannot return to
                        // registration.
                        popUpTo("onboarding") { inclusive = true }
                    }
                },
            )
        }
        // Root of the app; most flows either push above it or rebuild it through backToHome.
        composable(
            "home",
            deepLinks = listOf(navDeepLink { uriPattern = "nibi://home" }),
        ) { backStackEntry ->
            // Set when an accepted invite opens its conversation, so returning
            // home opens the add menu on its own.
            val openAddMenu by backStackEntry.savedStateHandle
                .getStateFlow(OPEN_ADD_MENU, false)
                .collectAsStateWithLifecycle()
            // Every callback here pushes a new entry above home, so back from those screens
            // returns here.
            HomeScreen(
                onOpenConversation = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId))
                },
                onOpenSettings = { navController.navigate("settings") },
                onAddMenuAction = { action ->
                    navController.navigate(
                        when (action) {
                            // The invite route's pane mapping matches only "contacts" and "scan";
                            // any other value, "add" among them, falls through to InvitePane.ADD.
                            HomeMenuAction.ADD -> Destinations.invite("add")
                            HomeMenuAction.SCAN -> Destinations.invite("scan")
                            HomeMenuAction.CREATE_GROUP -> "group/new"
                            // Contacts opens the invite screen on its contacts pane rather than a
                            // separate route.
                            HomeMenuAction.CONTACTS -> Destinations.invite("contacts")
                        },
                    )
                },
                onNewNoteAt = { id ->
                    navController.navigate(Destinations.draft(id))
                },
                onOpenNote = { noteId ->
                    navController.navigate(Destinations.note(noteId))
                },
                onNewNoteChooser = { slot -> CentredNewNoteChooser(slot, navController) },
                openAddMenuRequest = openAddMenu,
                onAddMenuRequestConsumed = {
                    backStackEntry.savedStateHandle[OPEN_ADD_MENU] = false
                },
            )
        }
        // The pane is an optional query argument, so a plain "invite" route or the bare deep link
        // still resolves.
        composable(
            "invite?invitePane={invitePane}",
            arguments = listOf(navArgument("invitePane") {
                type = NavType.StringType
                // "hub" matches none of the pane cases, so a missing pane opens the ADD pane.
                defaultValue = "hub"
            }),
            deepLinks = listOf(navDeepLink { uriPattern = "nibi://invite?invitePane={invitePane}" }),
        ) { backStackEntry ->
            val initialPane = when (backStackEntry.arguments?.getString("invitePane")) {
                "contacts" -> InvitePane.CONTACTS
                "scan" -> InvitePane.SCAN
                else -> InvitePane.ADD
            }
            // All exits push above this screen except onBack, which pops it, and onHome, which
            // rebuilds home as the only entry.
            InviteScreen(
                onOpenInvitePreview = { token ->
                    navController.navigate(Destinations.invitePreview(token))
                },
                initialPane = initialPane,
                onOpenInviteLink = { value ->
                    navController.navigate(Destinations.joinPreview(value))
                },
                onOpenConversation = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId))
                },
                // The contact list opens a peer's 1:1 draft.
                onOpenPeer = { peerUserId ->
                    navController.navigate(Destinations.peerDraft(peerUserId))
                },
                onNewGroup = {
                    navController.navigate("group/new")
                },
                onBack = { navController.popBackStack() },
                onHome = { backToHome(navController) },
            )
        }
        // Accepting an invite code lands in the joined conversation, clearing
        // the stack up to and including home.
        composable(
            "join-preview/{code}",
            arguments = listOf(navArgument("code") { type = NavType.StringType }),
            deepLinks = listOf(
                // Web links on both hosts plus the custom-scheme fallback.
                navDeepLink { uriPattern = "https://staging.notes.example/join/{code}" },
                navDeepLink { uriPattern = "https://api-staging.notes.example/join/{code}" },
                navDeepLink { uriPattern = "nibi://join/{code}" },
            ),
        ) { backStackEntry ->
            val code = backStackEntry.arguments?.getString("code").orEmpty()
            // A missing code argument reaches the screen as an empty string, not null.
            JoinPreviewScreen(
                code = code,
                onBack = { backOrHome(navController) },
                onOpenConversation = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId)) {
                        // When home is on the stack, home and everything above it are removed
                        // before the conversation is pushed, so back from the conversation returns
                        // to neither the preview nor home.
                        popUpTo("home") { inclusive = true }
                    }
                },
            )
        }
        // A generic invite link (`/invite/{token}`): preview it, then accept.
        // After accepting we land on the joined conversation above home, with
        // home's add menu queued to open on return.
        composable(
            "invite-preview/{token}",
            arguments = listOf(navArgument("token") { type = NavType.StringType }),
            deepLinks = listOf(
                // Same hosts as the join preview above.
                navDeepLink { uriPattern = "https://staging.notes.example/invite/{token}" },
                navDeepLink { uriPattern = "https://api-staging.notes.example/invite/{token}" },
                navDeepLink { uriPattern = "nibi://invite/{token}" },
            ),
        ) { backStackEntry ->
            val token = backStackEntry.arguments?.getString("token").orEmpty()
            // Back uses backOrHome because a deep link can leave this preview as the only entry,
            // where a plain pop would have nothing to return to.
            InvitePreviewScreen(
                token = token,
                onBack = { backOrHome(navController) },
                onHome = { backToHome(navController) },
                onOpenPeer = { peerUserId ->
                    navController.navigate(Destinations.peerDraft(peerUserId))
                },
                onOpenConversation = { conversationId ->
                    // A link handed in while the app runs replaces the back stack: home goes back under it.
                    if (runCatching { navController.getBackStackEntry("home") }.isFailure) backToHome(navController)
                    navController.getBackStackEntry("home").savedStateHandle[OPEN_ADD_MENU] = true
                    navController.navigate(Destinations.conversation(conversationId)) {
                        // By this point home is guaranteed on the stack: if getBackStackEntry
                        // threw, backToHome rebuilt it, and the flag was then written to that home
                        // entry. Popping to home without inclusive keeps home directly under the
                        // conversation, so back lands on home and its add menu opens;
                        // launchSingleTop avoids stacking a second copy of the same conversation.
                        popUpTo("home")
                        launchSingleTop = true
                    }
                },
            )
        }
        // Partnered with a peer: celebrate, then open the shared conversation
        // in place of this screen.
        composable(
            "partnered/{peerUserId}?name={name}",
            arguments = listOf(
                navArgument("peerUserId") { type = NavType.StringType },
                navArgument("name") {
                    // The name query parameter is optional.
                    type = NavType.StringType
                    // An absent name becomes an empty string rather than null, so PartneredScreen
                    // always receives a non-null name.
                    defaultValue = ""
                },
            ),
            deepLinks = listOf(
                navDeepLink { uriPattern = "nibi://partnered?peerUserId={peerUserId}&name={name}" },
            ),
        ) { backStackEntry ->
            val peerUserId = backStackEntry.arguments?.getString("peerUserId").orEmpty()
            val peerName = backStackEntry.arguments?.getString("name").orEmpty()
            // Opening the shared conversation replaces this celebration entry, so back from the
            // conversation does not show it again.
            PartneredScreen(
                peerUserId = peerUserId,
                name = peerName,
                onOpenConversation = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId)) {
                        // The pop target is the route pattern rather than a filled-in route, so it
                        // matches whichever partnered entry is on the stack.
                        popUpTo("partnered/{peerUserId}?name={name}") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }
        // Draft for a peer: on save the canvas lands on the conversation,
        // replacing this draft and showing the newest note.
        composable(
            "peer/{peerUserId}",
            arguments = listOf(navArgument("peerUserId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val peerUserId = backStackEntry.arguments?.getString("peerUserId").orEmpty()
            // The launch key is prefixed, e.g. peer "u7" gives "peer:u7", so it differs from the
            // "draft:" keys and from the bare note ids other canvases use.
            CanvasScreen(
                canvasLaunchKey = "peer:$peerUserId",
                draftPeerUserId = peerUserId,
                onOpenConversation = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId)) {
                        // The draft entry is removed so back from the new conversation does not
                        // reopen an already-saved draft.
                        popUpTo("peer/{peerUserId}") { inclusive = true }
                        launchSingleTop = true
                    }
                    showNewestNote(navController)
                },
                onBack = { navController.popBackStack() },
            )
        }
        // A conversation thread; its "+ new note" opens the centred new-note
        // chooser.
        composable(
            "conversation/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
            deepLinks = listOf(navDeepLink { uriPattern = "nibi://conversation/{conversationId}" }),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId").orEmpty()
            // Set by a note that just saved: pin the thread to its newest note.
            // Consumed once read.
            val autoReveal by backStackEntry.savedStateHandle
                .getStateFlow("showNewest", false)
                .collectAsState()
            // autoReveal is collected with collectAsState, so the flag is read while this entry is
            // composed and cleared through onInitialShowNewestConsumed.
            ConversationScreen(
                conversationId = conversationId,
                onOpenNote = { noteId -> navController.navigate(Destinations.note(noteId)) },
                onNewNoteAt = { id -> navController.navigate(Destinations.draft(id)) },
                // Opens the group details screen.
                onOpenGroupDetails = { id -> navController.navigate(Destinations.group(id)) },
                onOpenNoteHistory = { noteId, revisionId ->
                    navController.navigate(Destinations.noteHistory(noteId, revisionId))
                },
                onBack = { navController.popBackStack() },
                initialShowNewest = autoReveal,
                onInitialShowNewestConsumed = {
                    backStackEntry.savedStateHandle["showNewest"] = false
                },
                onNewChooser = { slot -> CentredNewNoteChooser(slot, navController) },
            )
        }
        // New group: pick members, then open the new thread in place of this
        // screen so back doesn't return to it.
        composable("group/new") {
            // onLeave pops, while onLeaveHome discards the whole stack and rebuilds home.
            NewGroupScreen(
                onLeave = { navController.popBackStack() },
                onFinished = { conversationId ->
                    navController.navigate(Destinations.conversation(conversationId)) {
                        // With group/new removed, back from the new thread returns to whatever
                        // opened the group screen.
                        popUpTo("group/new") { inclusive = true }
                    }
                },
                onLeaveHome = { backToHome(navController) },
            )
        }
        // Group details for a conversation.
        composable(
            "group/{conversationId}",
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId").orEmpty()
            // conversationId falls back to an empty string when the argument is missing.
            GroupScreen(
                conversationId = conversationId,
                onBack = { navController.popBackStack() },
                // After leaving, rebuild home so back never re-enters the group.
                onConversationLeft = {
                    navController.navigate("home") {
                        // Removing home and everything above it, then pushing a fresh home, drops
                        // the group screen and the conversation under it from the stack.
                        popUpTo("home") { inclusive = true }
                    }
                },
            )
        }
        // New-note draft in a conversation.
        composable(
            "draft/{conversationId}?start={start}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("start") {
                    // start is optional and may be null.
                    type = NavType.StringType
                    nullable = true
                    // With a null default, a draft opened without ?start= passes null into
                    // NewNoteStart.decode.
                    defaultValue = null
                },
            ),
            deepLinks = listOf(
                navDeepLink { uriPattern = "nibi://draft/{conversationId}?start={start}" },
            ),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId").orEmpty()
            // `?start=` is an encoded NewNoteStart; null when absent.
            val start = NewNoteStart.decode(backStackEntry.arguments?.getString("start"))
            // Two branches on save: a draft flagged as opened from the widget leaves the app, any
            // other draft replaces itself with the conversation.
            CanvasScreen(
                canvasLaunchKey = "draft:$conversationId",
                conversationId = conversationId,
                initialStart = start,
                onOpenConversation = { posted ->
                    // A widget-launched draft returns to the launcher instead
                    // of opening the thread.
                    if (cameFromWidget(backStackEntry)) {
                        // leaveToLauncher rebuilds home before handing off, and the return skips
                        // the conversation navigation entirely.
                        leaveToLauncher(navController, onLeaveApp)
                        return@CanvasScreen
                    }

                    navController.navigate(Destinations.conversation(posted)) {
                        // Removes this draft entry so back from the conversation goes to whatever
                        // was under the draft.
                        popUpTo("draft/{conversationId}?start={start}") { inclusive = true }
                        launchSingleTop = true
                    }
                    // Pin the arrival thread to the note that was just added.
                    showNewestNote(navController)
                },
                onBack = { navController.popBackStack() },
            )
        }
        // A canvas opened by its draft key.
        composable(
            "canvas/{draftKey}",
            arguments = listOf(navArgument("draftKey") { type = NavType.StringType }),
        ) { backEntry ->
            val draftKey = backEntry.arguments?.getString("draftKey").orEmpty()

            // The draft key from the route is used as the launch key unchanged; a missing key
            // becomes an empty string.
            CanvasScreen(
                canvasLaunchKey = draftKey,
                onBack = { navController.popBackStack() },
            )
        }
        // Home widget entry for a conversation, with the new-note options.
        composable(
            "widget/{conversationId}?noteId={noteId}&start={start}&source={source}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                // Optional seed note, "new" start and launch source ("spen" for
                // the pen).
                navArgument("noteId") {
                    // Each optional argument here defaults to null, so a widget deep link may
                    // leave out any of the three query parameters.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("start") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("source") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
            deepLinks = listOf(
                navDeepLink {
                    // The deep link mirrors the route pattern so every query parameter maps to the
                    // argument of the same name.
                    uriPattern = "nibi://widget/{conversationId}?noteId={noteId}&start={start}&source={source}"
                },
            ),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId").orEmpty()
            // Only the exact value "spen" counts as a pen launch; null or any other source is
            // false.
            val spenCapture = backStackEntry.arguments?.getString("source") == "spen"
            // Stays null when the link carries no noteId.
            val gridNoteId = backStackEntry.arguments?.getString("noteId")
            // Unlike the draft route, start here is only compared with "new" and never decoded;
            // any other value or none gives false.
            val launchToCanvas = backStackEntry.arguments?.getString("start") == "new"

            // Edits and new notes both go through openFromWidget so the widget entry is replaced
            // by its conversation before the target opens.
            WidgetEntryScreen(
                conversationId = conversationId,
                noteId = gridNoteId,
                startNew = launchToCanvas,
                onEditNote = { noteId ->
                    openFromWidget(
                        navController = navController,
                        conversationId = conversationId,
                        spenCapture = spenCapture,
                        targetRoute = Destinations.note(noteId),
                    )
                },
                onNewNote = { id ->
                    openFromWidget(
                        navController = navController,
                        conversationId = conversationId,
                        spenCapture = spenCapture,
                        targetRoute = Destinations.draft(id),
                    )
                },
                onBack = {
                    // A pen launch pops back when it can; otherwise leave to the
                    // launcher.
                    if (!spenCapture || !navController.popBackStack()) {
                        // The || short-circuits: a non-pen launch leaves at once without popping,
                        // while a pen launch pops first and leaves only if popBackStack returns
                        // false because nothing was under it.
                        leaveToLauncher(navController, onLeaveApp)
                    }
                },
                // The new-note trigger wears the same options card Home uses;
                // every pick opens the conversation's draft with that start.
                newNoteOptions = { trigger ->
                    NewNoteOptionsCard(
                        onStart = { start ->
                            navController.navigate(Destinations.draft(conversationId, start.encode()))
                            if (!spenCapture) {
                                // After navigate, the current entry is the new draft, so the flag
                                // lands on that draft; pen launches skip it and their draft opens
                                // the conversation on save.
                                navController.currentBackStackEntry?.savedStateHandle?.set(
                                    FROM_WIDGET,
                                    true,
                                )
                            }
                        },
                        modifier = trigger,
                    )
                },
            )
        }
        // A saved note opened on the canvas.
        composable(
            "note/{noteId}",
            arguments = listOf(navArgument("noteId") { type = NavType.StringType }),
            deepLinks = listOf(navDeepLink { uriPattern = "nibi://note/{noteId}" }),
            // Grow in from the recorded opening origin; otherwise a plain fade.
            enterTransition = {
                val pending = OpeningPicture.origin
                if (pending == null) {
                    // No recorded origin, so the note enters like every other screen.
                    fadeIn(tween(SCREEN_FADE_MILLIS))
                } else {
                    // Grows from 40% size about the recorded point, whose x and y serve as
                    // fractions of the screen size, while a fade of CANVAS_GROW_MILLIS / 2 = 140
                    // ms runs alongside.
                    scaleIn(
                        animationSpec = tween(CANVAS_GROW_MILLIS),
                        initialScale = 0.4f,
                        transformOrigin = TransformOrigin(pending.x, pending.y),
                    ) + fadeIn(tween(CANVAS_GROW_MILLIS / 2))
                }
            },
        ) { backStackEntry ->
            val noteId = backStackEntry.arguments?.getString("noteId").orEmpty()
            // The note id serves as both the canvas launch key and the note to open.
            CanvasScreen(
                canvasLaunchKey = noteId,
                openNoteId = noteId,
                onOpenConversation = { conversationId ->
                    // A widget-launched note returns to the launcher instead
                    // of opening the thread.
                    if (cameFromWidget(backStackEntry)) {
                        // Same widget check as the draft route; the flag is read from this note's
                        // own entry.
                        leaveToLauncher(navController, onLeaveApp)
                        return@CanvasScreen
                    }
                    // Pop the note, then return to the conversation entry if
                    // it's on the stack, else open it.
                    navController.popBackStack()
                    if (!navController.popBackStack(Destinations.conversation(conversationId), inclusive = false)) {
                        // The note is popped first; popBackStack then returns false when no
                        // matching conversation entry sits below, and only then is a new
                        // conversation pushed, with launchSingleTop preventing a duplicate on top.
                        navController.navigate(Destinations.conversation(conversationId)) {
                            launchSingleTop = true
                        }
                    }
                    // Pin the arrival thread to its newest note.
                    showNewestNote(navController)
                },
                onResetStaleDraft = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        // Revision history of a note, optionally focused on one revision.
        composable(
            "note/{noteId}/history?revisionId={revisionId}",
            arguments = listOf(
                navArgument("noteId") { type = NavType.StringType },
                navArgument("revisionId") {
                    // revisionId is optional and may be null.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { backStackEntry ->
            val noteId = backStackEntry.arguments?.getString("noteId").orEmpty()
            // Stays null when the history was opened without a focused revision.
            val revisionId = backStackEntry.arguments?.getString("revisionId")
            NoteHistoryScreen(
                noteId = noteId,
                revisionId = revisionId,
                onBack = { navController.popBackStack() },
                onOpenNote = {
                    // Replace this history frame with the note.
                    navController.navigate(Destinations.note(noteId)) {
                        // The history entry is removed so back from the note skips the history
                        // screen.
                        popUpTo("note/{noteId}/history?revisionId={revisionId}") { inclusive = true }
                    }
                },
            )
        }
        // Joining a live invite; on resolution the note replaces this screen.
        composable(
            "live-invite/{inviteId}",
            arguments = listOf(navArgument("inviteId") { type = NavType.StringType }),
            deepLinks = listOf(
                navDeepLink { uriPattern = "nibi://live-invite/{inviteId}" },
            ),
        ) { backStackEntry ->
            val inviteId = backStackEntry.arguments?.getString("inviteId").orEmpty()
            // On resolution the note replaces this entry; onFinished pops it when no note is
            // opened.
            LiveInviteJoinScreen(
                inviteId = inviteId,
                onOpenNote = { noteId ->
                    navController.navigate(Destinations.note(noteId)) {
                        // Removing the live-invite entry keeps back from the note from rejoining
                        // the invite.
                        popUpTo("live-invite/{inviteId}") { inclusive = true }
                    }
                },
                onFinished = { navController.popBackStack() },
            )
        }
        // Live diagnostic screen, registered only in debug builds.
        if (BuildConfig.DEBUG) {
            // In release builds the route does not exist, which matches the null callback Settings
            // receives below.
            composable("live-diagnostic") { app.pritanix.feature.live.LiveDiagnosticScreen() }
        }
        // Settings has no arguments, so the back stack entry parameter is ignored.
        composable("settings") { _ ->
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onOpenLiveDiagnostic = if (BuildConfig.DEBUG) {
                    { navController.navigate("live-diagnostic") }
                } else {
                    // A null callback is passed in release builds, where the live-diagnostic route
                    // is not registered.
                    null
                },
            )
        }
    }
}

// Rebuild home, then hand control back to the host to leave the app.
private fun leaveToLauncher(navController: NavHostController, onLeaveApp: () -> Unit) {
    // Home is rebuilt before leaving so it is the only entry on the stack when the host takes
    // over.
    backToHome(navController)
    // Called only after the stack reset has been requested.
    onLeaveApp()
}

// Saved-state flag: the screen was opened from the home widget.
private const val FROM_WIDGET = "fromWidget"
/**
 * Written true on the home entry by the invite preview flow and reset to false by home once it has
 * opened the menu.
 */
private const val OPEN_ADD_MENU = "openAddMenu"

/**
 * Replaces the widget entry with its conversation, opens [targetRoute] on top
 * and, unless launched by the pen, marks that screen as opened from the widget.
 */
private fun openFromWidget(
    navController: NavHostController,
    conversationId: String,
    spenCapture: Boolean,
    targetRoute: String,
) {
    // Order matters: the conversation replaces the widget entry first, then the target is pushed
    // on top of it, so back from the target lands on the conversation.
    navController.navigate(Destinations.conversation(conversationId)) {
        // The pop uses the widget route pattern, so it matches the widget entry whatever its query
        // arguments.
        popUpTo("widget/{conversationId}?noteId={noteId}&start={start}&source={source}") { inclusive = true }
    }
    // targetRoute is either a note or a draft route built by the caller.
    navController.navigate(targetRoute)
    if (!spenCapture) {
        // Set after the second navigate, so the flag marks the note or draft rather than the
        // conversation.
        navController.currentBackStackEntry?.savedStateHandle?.set(FROM_WIDGET, true)
    }
}

/**
 * A missing key gives null, which compares unequal to true, so entries never flagged count as not
 * from the widget.
 */
private fun cameFromWidget(backStackEntry: NavBackStackEntry): Boolean =
    backStackEntry.savedStateHandle.get<Boolean>(FROM_WIDGET) == true

private fun showNewestNote(navController: NavHostController) {
    // Marks whichever entry is current, so callers invoke it only after their navigate or pop has
    // made the conversation current.
    navController.currentBackStackEntry?.savedStateHandle?.set("showNewest", true)
}

/**
 * Shared by home and conversation screens; each chooser option opens a draft for the slot's
 * conversation with the matching start.
 */
@Composable
private fun CentredNewNoteChooser(
    slot: NewNoteChooserSlot,
    navController: NavController,
) {
    // Scaling about the bottom-right corner (1,1); an attached chooser grows from 15% size, a
    // centred one from 90%.
    NewNoteChooser(
        onTakePicture = { openNewNoteDraft(slot, navController, NewNoteStart.Camera) },
        onChoosePhoto = { openNewNoteDraft(slot, navController, NewNoteStart.Gallery) },
        onBlank = { paper -> openNewNoteDraft(slot, navController, NewNoteStart.Paper(paper)) },
        onDismiss = slot.onDismiss,
        visible = slot.visible,
        centred = !slot.attached,
        bottomOffset = slot.bottomOffset,
        transformOrigin = TransformOrigin(1f, 1f),
        initialScale = if (slot.attached) 0.15f else 0.9f,
    )
}

/**
 * Used only by the chooser so every option takes the same dismiss-then-navigate path.
 */
private fun openNewNoteDraft(
    slot: NewNoteChooserSlot,
    navController: NavController,
    start: NewNoteStart,
) {
    // The chooser is dismissed before navigating so it does not remain open in the slot left
    // behind.
    slot.onDismiss()
    // The start is encoded into the draft route's ?start= argument, which the draft destination
    // decodes back into a NewNoteStart.
    navController.navigate(Destinations.draft(slot.conversationId, start.encode()))
}

/**
 * Returns to the previous entry when there is one; otherwise rebuilds home, so back never leaves
 * the stack empty.
 */
private fun backOrHome(navController: NavController) {
    // A link handed in while the app runs replaces the back stack: with nothing under it, back goes home.
    if (navController.previousBackStackEntry != null) navController.popBackStack() else backToHome(navController)
}

/**
 * Used whenever a flow must end on home with nothing under or above it.
 */
private fun backToHome(navController: NavController) {
    // Rebuild home as the only entry on the stack, also when a link replaced the stack and home isn't on it.
    navController.navigate("home") {
        // Popping up to the graph id inclusive clears every entry, whatever the stack holds,
        // before home is pushed.
        popUpTo(navController.graph.id) { inclusive = true }
        // Prevents a second home entry if home is already on top when this runs.
        launchSingleTop = true
    }
}
