/*
 * Constructs ConversationMenuViewModel for Dagger from seven providers covering conversations,
 * identity, invitations, partners, groups, muted conversations and media. create only captures the
 * providers, and nothing is resolved until get, which reads each provider once per call and hands
 * the results to newInstance. newInstance is also a plain static entry point that takes
 * already-resolved dependencies and calls the constructor directly.
 */
package app.pritanix.feature.conversations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.group.GroupRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.notification.MutedConversations;
import app.pritanix.domain.partner.PartnerRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConversationMenuViewModel_Factory implements Factory<ConversationMenuViewModel> {
  /**
   * Providers are held instead of their values, so each get uses dependencies resolved at that
   * moment rather than when the factory was created.
   */
  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<InvitationRepository> invitationsProvider;

  private final Provider<PartnerRepository> partnersProvider;

  private final Provider<GroupRepository> groupsProvider;

  private final Provider<MutedConversations> mutedConversationsProvider;

  private final Provider<MediaRepository> mediaProvider;

  /**
   * Private, so instances come only from create; the argument order here matches create and the
   * view model's constructor.
   */
  private ConversationMenuViewModel_Factory(
      Provider<ConversationRepository> conversationsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<PartnerRepository> partnersProvider, Provider<GroupRepository> groupsProvider,
      Provider<MutedConversations> mutedConversationsProvider,
      Provider<MediaRepository> mediaProvider) {
    this.conversationsProvider = conversationsProvider;
    this.identityProvider = identityProvider;
    this.invitationsProvider = invitationsProvider;
    this.partnersProvider = partnersProvider;
    this.groupsProvider = groupsProvider;
    this.mutedConversationsProvider = mutedConversationsProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public ConversationMenuViewModel get() {
    // Each call resolves all seven providers left to right and builds a new view model, so two get
    // calls give two distinct instances.
    return newInstance(conversationsProvider.get(), identityProvider.get(), invitationsProvider.get(), partnersProvider.get(), groupsProvider.get(), mutedConversationsProvider.get(), mediaProvider.get());
  }

  public static ConversationMenuViewModel_Factory create(
      Provider<ConversationRepository> conversationsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<PartnerRepository> partnersProvider, Provider<GroupRepository> groupsProvider,
      Provider<MutedConversations> mutedConversationsProvider,
      Provider<MediaRepository> mediaProvider) {
    return new ConversationMenuViewModel_Factory(conversationsProvider, identityProvider, invitationsProvider, partnersProvider, groupsProvider, mutedConversationsProvider, mediaProvider);
  }

  /**
   * Parameter order mirrors the view model's constructor, and get passes its resolved values in
   * exactly this order, so reordering one without the others breaks the positional hand-off.
   */
  public static ConversationMenuViewModel newInstance(ConversationRepository conversations,
      IdentityRepository identity, InvitationRepository invitations, PartnerRepository partners,
      GroupRepository groups, MutedConversations mutedConversations, MediaRepository media) {
    return new ConversationMenuViewModel(conversations, identity, invitations, partners, groups, mutedConversations, media);
  }
}
