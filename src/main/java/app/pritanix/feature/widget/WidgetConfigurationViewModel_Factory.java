/*
 * Dagger factory for WidgetConfigurationViewModel that keeps one provider per constructor
 * dependency: a Context, the conversation and identity repositories, a widget content source and a
 * refresh scheduler. create only stores the five providers. get resolves all five and hands them
 * to newInstance, so every get yields a new view model rather than a cached one.
 */
package app.pritanix.feature.widget;

import android.content.Context;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.widget.WidgetContentSource;
import app.pritanix.domain.widget.WidgetRefreshScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetConfigurationViewModel_Factory implements Factory<WidgetConfigurationViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<WidgetContentSource> contentProvider;

  private final Provider<WidgetRefreshScheduler> refreshProvider;

  private final Provider<IdentityRepository> identityProvider;

  private WidgetConfigurationViewModel_Factory(Provider<Context> contextProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<WidgetContentSource> contentProvider,
      Provider<WidgetRefreshScheduler> refreshProvider,
      Provider<IdentityRepository> identityProvider) {
    this.contextProvider = contextProvider;
    this.conversationsProvider = conversationsProvider;
    this.contentProvider = contentProvider;
    this.refreshProvider = refreshProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public WidgetConfigurationViewModel get() {
    // The five values are fetched anew on each call, in the constructor's parameter order. Any
    // reuse of an instance comes from how each provider is bound, not from this factory.
    return newInstance(contextProvider.get(), conversationsProvider.get(), contentProvider.get(), refreshProvider.get(), identityProvider.get());
  }

  public static WidgetConfigurationViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<WidgetContentSource> contentProvider,
      Provider<WidgetRefreshScheduler> refreshProvider,
      Provider<IdentityRepository> identityProvider) {
    return new WidgetConfigurationViewModel_Factory(contextProvider, conversationsProvider, contentProvider, refreshProvider, identityProvider);
  }

  /**
   * Builds the view model straight from already resolved values, with no provider lookup. The
   * argument order must match the view model's constructor.
   */
  public static WidgetConfigurationViewModel newInstance(Context context,
      ConversationRepository conversations, WidgetContentSource content,
      WidgetRefreshScheduler refresh, IdentityRepository identity) {
    return new WidgetConfigurationViewModel(context, conversations, content, refresh, identity);
  }
}
