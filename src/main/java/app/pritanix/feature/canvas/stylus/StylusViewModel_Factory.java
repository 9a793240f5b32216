/*
 * Builds StylusViewModel instances for Dagger: create stores the two providers, and each get call
 * pulls a value from each provider and passes both to newInstance, which calls the constructor.
 */
package app.pritanix.feature.canvas.stylus;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.drawing.StylusPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylusViewModel_Factory implements Factory<StylusViewModel> {
  private final Provider<StylusPreferences> preferencesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private StylusViewModel_Factory(Provider<StylusPreferences> preferencesProvider,
      Provider<ConversationRepository> conversationsProvider) {
    this.preferencesProvider = preferencesProvider;
    this.conversationsProvider = conversationsProvider;
  }

  @Override
  public StylusViewModel get() {
    // Both providers are read on every call, in constructor order; whether the same preferences or
    // repository come back depends on how those bindings are scoped.
    return newInstance(preferencesProvider.get(), conversationsProvider.get());
  }

  public static StylusViewModel_Factory create(
      Provider<StylusPreferences> preferencesProvider,
      Provider<ConversationRepository> conversationsProvider) {
    return new StylusViewModel_Factory(preferencesProvider, conversationsProvider);
  }

  /**
   * Always constructs a new view model, with no caching.
   */
  public static StylusViewModel newInstance(StylusPreferences preferences,
      ConversationRepository conversations) {
    return new StylusViewModel(preferences, conversations);
  }
}
