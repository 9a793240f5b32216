/*
 * Supplies SPenLifecycle to Dagger. It resolves a Context, StylusPreferences and
 * ConversationRepository from three providers and passes them to SPenModule.INSTANCE.lifecycle.
 * get resolves the providers on every call, so any reuse of the lifecycle comes from how the
 * binding is scoped, not from this factory. The static lifecycle method lets callers with resolved
 * values skip the providers.
 */
package app.pritanix.spen;

import android.content.Context;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.drawing.StylusPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class SPenModule_LifecycleFactory implements Factory<SPenLifecycle> {
  private final Provider<Context> contextProvider;

  private final Provider<StylusPreferences> preferencesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private SPenModule_LifecycleFactory(Provider<Context> contextProvider,
      Provider<StylusPreferences> preferencesProvider,
      Provider<ConversationRepository> conversationsProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.conversationsProvider = conversationsProvider;
  }

  @Override
  public SPenLifecycle get() {
    return lifecycle(contextProvider.get(), preferencesProvider.get(), conversationsProvider.get());
  }

  public static SPenModule_LifecycleFactory create(Provider<Context> contextProvider,
      Provider<StylusPreferences> preferencesProvider,
      Provider<ConversationRepository> conversationsProvider) {
    return new SPenModule_LifecycleFactory(contextProvider, preferencesProvider, conversationsProvider);
  }

  public static SPenLifecycle lifecycle(Context context, StylusPreferences preferences,
      ConversationRepository conversations) {
    // If the module method returns null, checkNotNullFromProvides throws instead of letting the
    // null enter the graph.
    return Preconditions.checkNotNullFromProvides(SPenModule.INSTANCE.lifecycle(context, preferences, conversations));
  }
}
