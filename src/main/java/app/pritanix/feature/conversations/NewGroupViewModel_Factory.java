/*
 * Builds NewGroupViewModel instances from five providers: groups, invitations, conversations,
 * photos and media. create stores the providers, and each get asks every one of them for a value.
 * It passes the five results through the static newInstance to the constructor. Callers that
 * already hold the instances can use newInstance directly.
 */
package app.pritanix.feature.conversations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.group.GroupRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.photo.PhotoRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NewGroupViewModel_Factory implements Factory<NewGroupViewModel> {
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<InvitationRepository> invitationsProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<PhotoRepository> photosProvider;

  private final Provider<MediaRepository> mediaProvider;

  /**
   * Private, so create is the only outside way to build this. No provider is checked for null
   * until get runs.
   */
  private NewGroupViewModel_Factory(Provider<GroupRepository> groupsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<PhotoRepository> photosProvider, Provider<MediaRepository> mediaProvider) {
    this.groupsProvider = groupsProvider;
    this.invitationsProvider = invitationsProvider;
    this.conversationsProvider = conversationsProvider;
    this.photosProvider = photosProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public NewGroupViewModel get() {
    // Each call evaluates the five providers left to right and yields a new view model.
    return newInstance(groupsProvider.get(), invitationsProvider.get(), conversationsProvider.get(), photosProvider.get(), mediaProvider.get());
  }

  public static NewGroupViewModel_Factory create(Provider<GroupRepository> groupsProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<PhotoRepository> photosProvider, Provider<MediaRepository> mediaProvider) {
    return new NewGroupViewModel_Factory(groupsProvider, invitationsProvider, conversationsProvider, photosProvider, mediaProvider);
  }

  /**
   * Arguments are positional, so their order must track the NewGroupViewModel constructor.
   */
  public static NewGroupViewModel newInstance(GroupRepository groups,
      InvitationRepository invitations, ConversationRepository conversations,
      PhotoRepository photos, MediaRepository media) {
    return new NewGroupViewModel(groups, invitations, conversations, photos, media);
  }
}
