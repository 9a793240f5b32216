/*
 * Builds JoinPreviewViewModel instances from providers of groups, conversations and media. create
 * stores the three providers, and get reads one value from each, in that order. It passes them to
 * the static newInstance, which calls the constructor and can also be used directly with existing
 * instances.
 */
package app.pritanix.feature.invitations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.group.GroupRepository;
import app.pritanix.domain.media.MediaRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class JoinPreviewViewModel_Factory implements Factory<JoinPreviewViewModel> {
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<MediaRepository> mediaProvider;

  /**
   * Stores references only, so a null provider shows up as a failure in get, not here.
   */
  private JoinPreviewViewModel_Factory(Provider<GroupRepository> groupsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<MediaRepository> mediaProvider) {
    this.groupsProvider = groupsProvider;
    this.conversationsProvider = conversationsProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public JoinPreviewViewModel get() {
    // Returns a fresh view model per call; a provider that fails stops construction.
    return newInstance(groupsProvider.get(), conversationsProvider.get(), mediaProvider.get());
  }

  public static JoinPreviewViewModel_Factory create(Provider<GroupRepository> groupsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<MediaRepository> mediaProvider) {
    return new JoinPreviewViewModel_Factory(groupsProvider, conversationsProvider, mediaProvider);
  }

  public static JoinPreviewViewModel newInstance(GroupRepository groups,
      ConversationRepository conversations, MediaRepository media) {
    return new JoinPreviewViewModel(groups, conversations, media);
  }
}
