/*
 * Builds PreviewViewModel instances for Dagger from two providers, one for InvitationRepository
 * and one for ConversationRepository. create stores them, and get resolves both and hands them to
 * newInstance. newInstance calls the constructor directly, so callers already holding the
 * repositories can skip the providers.
 */
package app.pritanix.feature.invitations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.invitation.InvitationRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PreviewViewModel_Factory implements Factory<PreviewViewModel> {
  private final Provider<InvitationRepository> invitationRepositoryProvider;

  private final Provider<ConversationRepository> conversationRepositoryProvider;

  /**
   * Private, so instances come only from create.
   */
  private PreviewViewModel_Factory(Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider) {
    this.invitationRepositoryProvider = invitationRepositoryProvider;
    this.conversationRepositoryProvider = conversationRepositoryProvider;
  }

  @Override
  public PreviewViewModel get() {
    // Both providers are queried on each call, invitations first, matching the constructor's
    // parameter order.
    return newInstance(invitationRepositoryProvider.get(), conversationRepositoryProvider.get());
  }

  public static PreviewViewModel_Factory create(
      Provider<InvitationRepository> invitationRepositoryProvider,
      Provider<ConversationRepository> conversationRepositoryProvider) {
    return new PreviewViewModel_Factory(invitationRepositoryProvider, conversationRepositoryProvider);
  }

  public static PreviewViewModel newInstance(InvitationRepository invitationRepository,
      ConversationRepository conversationRepository) {
    return new PreviewViewModel(invitationRepository, conversationRepository);
  }
}
