/*
 * Produces a CredentialStore from a Context: get() resolves the Context provider and forwards the
 * Context to DatabaseModule.INSTANCE.provideCredentialStore.
 */
package app.pritanix.data.di;

import android.content.Context;

import app.pritanix.data.identity.CredentialStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideCredentialStoreFactory implements Factory<CredentialStore> {
  private final Provider<Context> contextProvider;

  /**
   * Private, so instances come only from create(), which takes the Context provider as its single
   * input.
   */
  private DatabaseModule_ProvideCredentialStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CredentialStore get() {
    return provideCredentialStore(contextProvider.get());
  }

  public static DatabaseModule_ProvideCredentialStoreFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideCredentialStoreFactory(contextProvider);
  }

  public static CredentialStore provideCredentialStore(Context context) {
    // A null returned by the module becomes an exception here instead of being handed on.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideCredentialStore(context));
  }
}
