/*
 * Builds PartneredViewModel instances for Dagger. create stores a ConversationRepository provider,
 * and each get asks that provider for a repository and passes it to newInstance, which calls the
 * constructor.
 */
package app.pritanix.feature.invitations;

import app.pritanix.domain.conversation.ConversationRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PartneredViewModel_Factory implements Factory<PartneredViewModel> {
  private final Provider<ConversationRepository> conversationsProvider;

  private PartneredViewModel_Factory(Provider<ConversationRepository> conversationsProvider) {
    this.conversationsProvider = conversationsProvider;
  }

  @Override
  public PartneredViewModel get() {
    // The repository is resolved at call time, so every get builds a new view model.
    return newInstance(conversationsProvider.get());
  }

  public static PartneredViewModel_Factory create(
      Provider<ConversationRepository> conversationsProvider) {
    return new PartneredViewModel_Factory(conversationsProvider);
  }

  public static PartneredViewModel newInstance(ConversationRepository conversations) {
    return new PartneredViewModel(conversations);
  }
}
