/*
 * Creates LiveDiagnosticViewModel objects from three providers: identity, conversations and the
 * live session controller. create stores them without resolving anything, and get resolves all
 * three and passes them through newInstance to the constructor. Because nothing is resolved before
 * get, an exception thrown by a provider surfaces only when a view model is requested.
 */
package app.pritanix.feature.live;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.identity.IdentityRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveDiagnosticViewModel_Factory implements Factory<LiveDiagnosticViewModel> {
  private final Provider<IdentityRepository> identityProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<LiveSessionController> controllerProvider;

  private LiveDiagnosticViewModel_Factory(Provider<IdentityRepository> identityProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<LiveSessionController> controllerProvider) {
    this.identityProvider = identityProvider;
    this.conversationsProvider = conversationsProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public LiveDiagnosticViewModel get() {
    // Each call yields a new view model; the providers decide whether the repositories and the
    // controller are shared between view models.
    return newInstance(identityProvider.get(), conversationsProvider.get(), controllerProvider.get());
  }

  public static LiveDiagnosticViewModel_Factory create(
      Provider<IdentityRepository> identityProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<LiveSessionController> controllerProvider) {
    return new LiveDiagnosticViewModel_Factory(identityProvider, conversationsProvider, controllerProvider);
  }

  /**
   * Lets callers build the view model directly from resolved dependencies.
   */
  public static LiveDiagnosticViewModel newInstance(IdentityRepository identity,
      ConversationRepository conversations, LiveSessionController controller) {
    return new LiveDiagnosticViewModel(identity, conversations, controller);
  }
}
