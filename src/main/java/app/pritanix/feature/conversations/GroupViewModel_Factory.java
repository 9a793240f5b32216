/*
 * Creates GroupViewModel for Dagger from six providers: groups, identity, conversations,
 * invitations, friend requests and media. create records the providers, get resolves each of them
 * once per call and forwards the values to newInstance, and newInstance invokes the constructor
 * directly.
 */
package app.pritanix.feature.conversations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.friend.FriendRepository;
import app.pritanix.domain.group.GroupRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.media.MediaRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupViewModel_Factory implements Factory<GroupViewModel> {
  /**
   * Providers are stored unresolved, so each dependency is looked up only when get runs.
   */
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<InvitationRepository> invitationsProvider;

  private final Provider<FriendRepository> friendRequestsProvider;

  private final Provider<MediaRepository> mediaProvider;

  /**
   * Private; instances come only from create, which forwards the six providers in this same order.
   */
  private GroupViewModel_Factory(Provider<GroupRepository> groupsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<FriendRepository> friendRequestsProvider,
      Provider<MediaRepository> mediaProvider) {
    this.groupsProvider = groupsProvider;
    this.identityProvider = identityProvider;
    this.conversationsProvider = conversationsProvider;
    this.invitationsProvider = invitationsProvider;
    this.friendRequestsProvider = friendRequestsProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public GroupViewModel get() {
    // Resolves all six providers on each call and builds a new GroupViewModel, so every get yields
    // a distinct instance.
    return newInstance(groupsProvider.get(), identityProvider.get(), conversationsProvider.get(), invitationsProvider.get(), friendRequestsProvider.get(), mediaProvider.get());
  }

  /**
   * Each call makes a new factory around the given provider references.
   */
  public static GroupViewModel_Factory create(Provider<GroupRepository> groupsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<FriendRepository> friendRequestsProvider,
      Provider<MediaRepository> mediaProvider) {
    return new GroupViewModel_Factory(groupsProvider, identityProvider, conversationsProvider, invitationsProvider, friendRequestsProvider, mediaProvider);
  }

  /**
   * Argument order follows the GroupViewModel constructor, and get supplies its values in exactly
   * this order; reordering one without the others breaks the positional hand-off.
   */
  public static GroupViewModel newInstance(GroupRepository groups, IdentityRepository identity,
      ConversationRepository conversations, InvitationRepository invitations,
      FriendRepository friendRequests, MediaRepository media) {
    return new GroupViewModel(groups, identity, conversations, invitations, friendRequests, media);
  }
}
