/*
 * Builds HomeViewModel instances for Dagger from twelve providers of repositories, layout
 * preferences and live notes. The create method stores the providers in a factory object. Each get
 * call then asks every provider for a value, in a fixed order, and hands the twelve results to
 * newInstance, which calls the HomeViewModel constructor. newInstance is static, so code that
 * already holds the twelve dependencies can build the view model without any providers. The
 * factory keeps no state besides the providers it was given.
 */
package app.pritanix.feature.conversations;

import app.pritanix.domain.attention.AttentionRepository;
import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.drawing.DrawingDraftRepository;
import app.pritanix.domain.friend.FriendRepository;
import app.pritanix.domain.group.GroupRepository;
import app.pritanix.domain.health.HealthRepository;
import app.pritanix.domain.home.HomeLayoutPreferences;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.note.LiveNotes;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.partner.PartnerRepository;
import app.pritanix.domain.storage.LocalStorageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each provider field is read only inside get. None is checked for null here, so a null provider
   * fails only when get runs.
   */
  private final Provider<HealthRepository> healthRepositoryProvider;

  private final Provider<LocalStorageRepository> localStorageRepositoryProvider;

  private final Provider<ConversationRepository> conversationRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<FriendRepository> friendRepositoryProvider;

  private final Provider<PartnerRepository> partnerRepositoryProvider;

  private final Provider<AttentionRepository> attentionRepositoryProvider;

  private final Provider<InvitationRepository> invitationRepositoryProvider;

  private final Provider<NoteRepository> noteRepositoryProvider;

  private final Provider<DrawingDraftRepository> draftsProvider;

  private final Provider<HomeLayoutPreferences> homeLayoutProvider;

  private final Provider<LiveNotes> liveNotesProvider;

  /**
   * Private, so create is the only way to build a factory from outside. It stores its arguments as
   * they are, without checks.
   */
  private HomeViewModel_Factory(Provider<HealthRepository> healthRepositoryProvider,
      Provider<LocalStorageRepository> localStorageRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<PartnerRepository> partnerRepositoryProvider,
      Provider<AttentionRepository> attentionRepositoryProvider,
      Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<NoteRepository> noteRepositoryProvider,
      Provider<DrawingDraftRepository> draftsProvider,
      Provider<HomeLayoutPreferences> homeLayoutProvider, Provider<LiveNotes> liveNotesProvider) {
    this.healthRepositoryProvider = healthRepositoryProvider;
    this.localStorageRepositoryProvider = localStorageRepositoryProvider;
    this.conversationRepositoryProvider = conversationRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.friendRepositoryProvider = friendRepositoryProvider;
    this.partnerRepositoryProvider = partnerRepositoryProvider;
    this.attentionRepositoryProvider = attentionRepositoryProvider;
    this.invitationRepositoryProvider = invitationRepositoryProvider;
    this.noteRepositoryProvider = noteRepositoryProvider;
    this.draftsProvider = draftsProvider;
    this.homeLayoutProvider = homeLayoutProvider;
    this.liveNotesProvider = liveNotesProvider;
  }

  @Override
  public HomeViewModel get() {
    // Calls all twelve providers on each call, left to right in argument order, so every get
    // builds a new HomeViewModel from whatever those providers return at that moment. A provider
    // that throws stops construction before the view model exists.
    return newInstance(healthRepositoryProvider.get(), localStorageRepositoryProvider.get(), conversationRepositoryProvider.get(), groupRepositoryProvider.get(), friendRepositoryProvider.get(), partnerRepositoryProvider.get(), attentionRepositoryProvider.get(), invitationRepositoryProvider.get(), noteRepositoryProvider.get(), draftsProvider.get(), homeLayoutProvider.get(), liveNotesProvider.get());
  }

  /**
   * Static entry point that wraps the twelve providers in a new factory. It does not call any of
   * them, so no dependency is created until get.
   */
  public static HomeViewModel_Factory create(Provider<HealthRepository> healthRepositoryProvider,
      Provider<LocalStorageRepository> localStorageRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<FriendRepository> friendRepositoryProvider,
      Provider<PartnerRepository> partnerRepositoryProvider,
      Provider<AttentionRepository> attentionRepositoryProvider,
      Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<NoteRepository> noteRepositoryProvider,
      Provider<DrawingDraftRepository> draftsProvider,
      Provider<HomeLayoutPreferences> homeLayoutProvider, Provider<LiveNotes> liveNotesProvider) {
    return new HomeViewModel_Factory(healthRepositoryProvider, localStorageRepositoryProvider, conversationRepositoryProvider, groupRepositoryProvider, friendRepositoryProvider, partnerRepositoryProvider, attentionRepositoryProvider, invitationRepositoryProvider, noteRepositoryProvider, draftsProvider, homeLayoutProvider, liveNotesProvider);
  }

  /**
   * Builds the view model from ready instances. Arguments go to the constructor by position, so
   * this parameter order must stay in line with HomeViewModel's constructor.
   */
  public static HomeViewModel newInstance(HealthRepository healthRepository,
      LocalStorageRepository localStorageRepository,
      ConversationRepository conversationRepository, GroupRepository groupRepository,
      FriendRepository friendRepository, PartnerRepository partnerRepository,
      AttentionRepository attentionRepository, InvitationRepository invitationRepository,
      NoteRepository noteRepository, DrawingDraftRepository drafts,
      HomeLayoutPreferences homeLayout, LiveNotes liveNotes) {
    // A new object is created on every call, and nothing is cached.
    return new HomeViewModel(healthRepository, localStorageRepository, conversationRepository, groupRepository, friendRepository, partnerRepository, attentionRepository, invitationRepository, noteRepository, drafts, homeLayout, liveNotes);
  }
}
