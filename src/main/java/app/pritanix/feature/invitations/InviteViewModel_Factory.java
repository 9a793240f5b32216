/*
 * Builds InviteViewModel instances from eight providers covering invitations, friends, partners,
 * attention, a social update bus, conversations, identity and media. create wraps the providers in
 * a factory. Each get pulls one value from every provider in parameter order and hands them to
 * newInstance, which calls the InviteViewModel constructor. newInstance is static and public, so
 * the view model can also be built directly from existing instances without providers.
 */
package app.pritanix.feature.invitations;

import app.pritanix.domain.attention.AttentionRepository;
import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.friend.FriendRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.partner.PartnerRepository;
import app.pritanix.domain.social.SocialUpdateBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<InvitationRepository> invitationRepositoryProvider;

  private final Provider<FriendRepository> friendsProvider;

  private final Provider<PartnerRepository> partnersProvider;

  private final Provider<AttentionRepository> attentionProvider;

  private final Provider<SocialUpdateBus> socialUpdatesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<MediaRepository> mediaProvider;

  /**
   * Private constructor that only stores references. The factory holds no other state, so one
   * instance can serve many get calls.
   */
  private InviteViewModel_Factory(Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<FriendRepository> friendsProvider,
      Provider<PartnerRepository> partnersProvider,
      Provider<AttentionRepository> attentionProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<IdentityRepository> identityProvider, Provider<MediaRepository> mediaProvider) {
    this.invitationRepositoryProvider = invitationRepositoryProvider;
    this.friendsProvider = friendsProvider;
    this.partnersProvider = partnersProvider;
    this.attentionProvider = attentionProvider;
    this.socialUpdatesProvider = socialUpdatesProvider;
    this.conversationsProvider = conversationsProvider;
    this.identityProvider = identityProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public InviteViewModel get() {
    // Asks all eight providers on every call, so each call returns a new InviteViewModel. If any
    // provider throws, the ones after it are not asked and no view model is built.
    return newInstance(invitationRepositoryProvider.get(), friendsProvider.get(), partnersProvider.get(), attentionProvider.get(), socialUpdatesProvider.get(), conversationsProvider.get(), identityProvider.get(), mediaProvider.get());
  }

  /**
   * Does not touch the providers, so building a factory triggers no dependency creation.
   */
  public static InviteViewModel_Factory create(
      Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<FriendRepository> friendsProvider, Provider<PartnerRepository> partnersProvider,
      Provider<AttentionRepository> attentionProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<IdentityRepository> identityProvider, Provider<MediaRepository> mediaProvider) {
    return new InviteViewModel_Factory(invitationRepositoryProvider, friendsProvider, partnersProvider, attentionProvider, socialUpdatesProvider, conversationsProvider, identityProvider, mediaProvider);
  }

  /**
   * Arguments map to constructor parameters by position.
   */
  public static InviteViewModel newInstance(InvitationRepository invitationRepository,
      FriendRepository friends, PartnerRepository partners, AttentionRepository attention,
      SocialUpdateBus socialUpdates, ConversationRepository conversations,
      IdentityRepository identity, MediaRepository media) {
    // Creates a new object each time, with nothing cached.
    return new InviteViewModel(invitationRepository, friends, partners, attention, socialUpdates, conversations, identity, media);
  }
}
