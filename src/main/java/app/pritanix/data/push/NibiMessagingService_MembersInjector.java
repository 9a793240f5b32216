/*
 * Fills the injectable fields of a NibiMessagingService that already exists. The twenty-one
 * providers given to create() are kept in final fields. injectMembers reads each provider once and
 * hands the result to a matching public static method, which assigns one field on the service.
 * Because those static methods are public, a single field can be set without building the whole
 * injector.
 */
package app.pritanix.data.push;

import app.pritanix.data.identity.SessionStore;
import app.pritanix.data.repository.LocalConversationRemoval;
import app.pritanix.domain.attention.AttentionRepository;
import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.live.SignalNudgeBus;
import app.pritanix.domain.note.LiveNotes;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.notification.MutedConversations;
import app.pritanix.domain.push.NoteUpdateBus;
import app.pritanix.domain.social.SocialUpdateBus;
import app.pritanix.domain.widget.WidgetRefreshScheduler;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NibiMessagingService_MembersInjector implements MembersInjector<NibiMessagingService> {
  /**
   * Each provider field is read only in injectMembers, once for each service passed in. No result
   * is cached here, so whether two services receive the same object depends on the provider behind
   * the field.
   */
  private final Provider<PushTokenScheduler> pushTokenSchedulerProvider;

  /**
   * Like every other field, this is final and set once in the constructor, so an injector cannot
   * be pointed at new providers after create().
   */
  private final Provider<SessionStore> sessionProvider;

  private final Provider<NoteNotifications> noteNotificationsProvider;

  private final Provider<WidgetRefreshScheduler> widgetRefreshProvider;

  private final Provider<SignalNudgeBus> nudgesProvider;

  private final Provider<NoteRepository> notesProvider;

  private final Provider<LiveInviteCoordinator> liveInvitesProvider;

  private final Provider<NotePushSyncScheduler> pushSyncProvider;

  private final Provider<NoteUpdateBus> noteUpdatesProvider;

  private final Provider<InvitationNotifications> invitationNotificationsProvider;

  private final Provider<GroupNotifications> groupNotificationsProvider;

  private final Provider<MutedConversations> mutedConversationsProvider;

  private final Provider<PartnerNotifications> partnerNotificationsProvider;

  private final Provider<InvitationRepository> invitationsProvider;

  private final Provider<AttentionRepository> attentionProvider;

  private final Provider<SocialUpdateBus> socialUpdatesProvider;

  private final Provider<LiveNotes> liveNotesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<GroupAccessRevokedScheduler> groupAccessRevokedProvider;

  private final Provider<ProfileRefreshScheduler> profileRefreshProvider;

  private final Provider<LocalConversationRemoval> conversationRemovalProvider;

  /**
   * Private, so create() is the only way to build an injector. The parameters follow the field
   * order, and all twenty-one types differ, so a misplaced argument is a compile error rather than
   * a silent swap.
   */
  private NibiMessagingService_MembersInjector(
      Provider<PushTokenScheduler> pushTokenSchedulerProvider,
      Provider<SessionStore> sessionProvider,
      Provider<NoteNotifications> noteNotificationsProvider,
      Provider<WidgetRefreshScheduler> widgetRefreshProvider, Provider<SignalNudgeBus> nudgesProvider,
      Provider<NoteRepository> notesProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider,
      Provider<NotePushSyncScheduler> pushSyncProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<InvitationNotifications> invitationNotificationsProvider,
      Provider<GroupNotifications> groupNotificationsProvider,
      Provider<MutedConversations> mutedConversationsProvider,
      Provider<PartnerNotifications> partnerNotificationsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<AttentionRepository> attentionProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider, Provider<LiveNotes> liveNotesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<GroupAccessRevokedScheduler> groupAccessRevokedProvider,
      Provider<ProfileRefreshScheduler> profileRefreshProvider,
      Provider<LocalConversationRemoval> conversationRemovalProvider) {
    // These are plain copies with no null checks. A null provider is accepted here and fails with
    // a NullPointerException only when injectMembers calls get() on it.
    this.pushTokenSchedulerProvider = pushTokenSchedulerProvider;
    this.sessionProvider = sessionProvider;
    this.noteNotificationsProvider = noteNotificationsProvider;
    this.widgetRefreshProvider = widgetRefreshProvider;
    this.nudgesProvider = nudgesProvider;
    this.notesProvider = notesProvider;
    this.liveInvitesProvider = liveInvitesProvider;
    this.pushSyncProvider = pushSyncProvider;
    this.noteUpdatesProvider = noteUpdatesProvider;
    this.invitationNotificationsProvider = invitationNotificationsProvider;
    this.groupNotificationsProvider = groupNotificationsProvider;
    this.mutedConversationsProvider = mutedConversationsProvider;
    this.partnerNotificationsProvider = partnerNotificationsProvider;
    this.invitationsProvider = invitationsProvider;
    this.attentionProvider = attentionProvider;
    this.socialUpdatesProvider = socialUpdatesProvider;
    this.liveNotesProvider = liveNotesProvider;
    this.conversationsProvider = conversationsProvider;
    this.groupAccessRevokedProvider = groupAccessRevokedProvider;
    this.profileRefreshProvider = profileRefreshProvider;
    this.conversationRemovalProvider = conversationRemovalProvider;
  }

  /**
   * Walks the providers in a fixed order, from pushTokenScheduler to conversationRemoval, and
   * writes each result through the matching static method. instance must not be null, because each
   * static method dereferences it.
   */
  @Override
  public void injectMembers(NibiMessagingService instance) {
    // Each get() runs just before its own assignment. If one throws, the fields assigned above it
    // stay set and the ones below it keep their previous values.
    injectPushTokenScheduler(instance, pushTokenSchedulerProvider.get());
    injectSession(instance, sessionProvider.get());
    injectNoteNotifications(instance, noteNotificationsProvider.get());
    injectWidgetRefresh(instance, widgetRefreshProvider.get());
    injectNudges(instance, nudgesProvider.get());
    injectNotes(instance, notesProvider.get());
    injectLiveInvites(instance, liveInvitesProvider.get());
    injectPushSync(instance, pushSyncProvider.get());
    injectNoteUpdates(instance, noteUpdatesProvider.get());
    injectInvitationNotifications(instance, invitationNotificationsProvider.get());
    injectGroupNotifications(instance, groupNotificationsProvider.get());
    injectMutedConversations(instance, mutedConversationsProvider.get());
    injectPartnerNotifications(instance, partnerNotificationsProvider.get());
    injectInvitations(instance, invitationsProvider.get());
    injectAttention(instance, attentionProvider.get());
    injectSocialUpdates(instance, socialUpdatesProvider.get());
    injectLiveNotes(instance, liveNotesProvider.get());
    injectConversations(instance, conversationsProvider.get());
    injectGroupAccessRevoked(instance, groupAccessRevokedProvider.get());
    injectProfileRefresh(instance, profileRefreshProvider.get());
    // This is the last assignment. A new dependency on the service needs a field, a constructor
    // parameter, a create() parameter, a static inject method and a call in this sequence, or it
    // stays unset.
    injectConversationRemoval(instance, conversationRemovalProvider.get());
  }

  /**
   * Returns the injector typed as MembersInjector, so callers depend only on injectMembers. Each
   * call builds a fresh injector around the given providers.
   */
  public static MembersInjector<NibiMessagingService> create(
      Provider<PushTokenScheduler> pushTokenSchedulerProvider,
      Provider<SessionStore> sessionProvider,
      Provider<NoteNotifications> noteNotificationsProvider,
      Provider<WidgetRefreshScheduler> widgetRefreshProvider, Provider<SignalNudgeBus> nudgesProvider,
      Provider<NoteRepository> notesProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider,
      Provider<NotePushSyncScheduler> pushSyncProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<InvitationNotifications> invitationNotificationsProvider,
      Provider<GroupNotifications> groupNotificationsProvider,
      Provider<MutedConversations> mutedConversationsProvider,
      Provider<PartnerNotifications> partnerNotificationsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<AttentionRepository> attentionProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider, Provider<LiveNotes> liveNotesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<GroupAccessRevokedScheduler> groupAccessRevokedProvider,
      Provider<ProfileRefreshScheduler> profileRefreshProvider,
      Provider<LocalConversationRemoval> conversationRemovalProvider) {
    return new NibiMessagingService_MembersInjector(pushTokenSchedulerProvider, sessionProvider, noteNotificationsProvider, widgetRefreshProvider, nudgesProvider, notesProvider, liveInvitesProvider, pushSyncProvider, noteUpdatesProvider, invitationNotificationsProvider, groupNotificationsProvider, mutedConversationsProvider, partnerNotificationsProvider, invitationsProvider, attentionProvider, socialUpdatesProvider, liveNotesProvider, conversationsProvider, groupAccessRevokedProvider, profileRefreshProvider, conversationRemovalProvider);
  }

  /**
   * Assigns straight to the service's field, so that field must be at least package-visible in
   * app.pritanix.data.push. Making it private would stop this method, and each sibling that
   * targets its own field, from compiling.
   */
  public static void injectPushTokenScheduler(NibiMessagingService instance,
      PushTokenScheduler pushTokenScheduler) {
    instance.pushTokenScheduler = pushTokenScheduler;
  }

  /**
   * Like the other inject methods, this replaces whatever the field held. Calling it after
   * injectMembers overrides the injected SessionStore for that instance only.
   */
  public static void injectSession(NibiMessagingService instance, SessionStore session) {
    instance.session = session;
  }

  public static void injectNoteNotifications(NibiMessagingService instance,
      NoteNotifications noteNotifications) {
    instance.noteNotifications = noteNotifications;
  }

  public static void injectWidgetRefresh(NibiMessagingService instance,
      WidgetRefreshScheduler widgetRefresh) {
    instance.widgetRefresh = widgetRefresh;
  }

  /**
   * Stores the SignalNudgeBus under the field name nudges. No check runs, so a null argument
   * simply leaves the field null.
   */
  public static void injectNudges(NibiMessagingService instance, SignalNudgeBus nudges) {
    instance.nudges = nudges;
  }

  public static void injectNotes(NibiMessagingService instance, NoteRepository notes) {
    instance.notes = notes;
  }

  /**
   * When the provider is backed by LiveInviteCoordinator_Factory, the coordinator assigned here is
   * one that factory built from its five providers.
   */
  public static void injectLiveInvites(NibiMessagingService instance,
      LiveInviteCoordinator liveInvites) {
    instance.liveInvites = liveInvites;
  }

  public static void injectPushSync(NibiMessagingService instance,
      NotePushSyncScheduler pushSync) {
    instance.pushSync = pushSync;
  }

  public static void injectNoteUpdates(NibiMessagingService instance,
      NoteUpdateBus noteUpdates) {
    instance.noteUpdates = noteUpdates;
  }

  public static void injectInvitationNotifications(NibiMessagingService instance,
      InvitationNotifications invitationNotifications) {
    instance.invitationNotifications = invitationNotifications;
  }

  public static void injectGroupNotifications(NibiMessagingService instance,
      GroupNotifications groupNotifications) {
    instance.groupNotifications = groupNotifications;
  }

  /**
   * This injector only stores the MutedConversations object and never calls it.
   */
  public static void injectMutedConversations(NibiMessagingService instance,
      MutedConversations mutedConversations) {
    instance.mutedConversations = mutedConversations;
  }

  public static void injectPartnerNotifications(NibiMessagingService instance,
      PartnerNotifications partnerNotifications) {
    instance.partnerNotifications = partnerNotifications;
  }

  public static void injectInvitations(NibiMessagingService instance,
      InvitationRepository invitations) {
    instance.invitations = invitations;
  }

  public static void injectAttention(NibiMessagingService instance,
      AttentionRepository attention) {
    instance.attention = attention;
  }

  public static void injectSocialUpdates(NibiMessagingService instance,
      SocialUpdateBus socialUpdates) {
    instance.socialUpdates = socialUpdates;
  }

  public static void injectLiveNotes(NibiMessagingService instance, LiveNotes liveNotes) {
    instance.liveNotes = liveNotes;
  }

  public static void injectConversations(NibiMessagingService instance,
      ConversationRepository conversations) {
    instance.conversations = conversations;
  }

  /**
   * Sets a GroupAccessRevokedScheduler, not the worker itself. GroupAccessRevokedWorker instances
   * reach their dependencies separately, through GroupAccessRevokedWorker_Factory and its assisted
   * factory.
   */
  public static void injectGroupAccessRevoked(NibiMessagingService instance,
      GroupAccessRevokedScheduler groupAccessRevoked) {
    instance.groupAccessRevoked = groupAccessRevoked;
  }

  public static void injectProfileRefresh(NibiMessagingService instance,
      ProfileRefreshScheduler profileRefresh) {
    instance.profileRefresh = profileRefresh;
  }

  public static void injectConversationRemoval(NibiMessagingService instance,
      LocalConversationRemoval conversationRemoval) {
    instance.conversationRemoval = conversationRemoval;
  }
}
