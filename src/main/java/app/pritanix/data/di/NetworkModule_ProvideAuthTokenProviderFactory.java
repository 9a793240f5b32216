/*
 * Produces an AuthTokenProvider by resolving a FirebaseAccounts instance and passing it to
 * NetworkModule.INSTANCE.provideAuthTokenProvider; it takes the same input as the AccountProvider
 * factory in this package.
 */
package app.pritanix.data.di;

import app.pritanix.data.identity.AuthTokenProvider;
import app.pritanix.data.identity.FirebaseAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls through the NetworkModule singleton object to provide AuthTokenProvider.
 */
public final class NetworkModule_ProvideAuthTokenProviderFactory implements Factory<AuthTokenProvider> {
  private final Provider<FirebaseAccounts> accountsProvider;

  /**
   * Private, so instances come only from create(), which takes the FirebaseAccounts provider.
   */
  private NetworkModule_ProvideAuthTokenProviderFactory(Provider<FirebaseAccounts> accountsProvider) {
    this.accountsProvider = accountsProvider;
  }

  @Override
  public AuthTokenProvider get() {
    // Each call resolves FirebaseAccounts again and re-runs the module method.
    return provideAuthTokenProvider(accountsProvider.get());
  }

  public static NetworkModule_ProvideAuthTokenProviderFactory create(Provider<FirebaseAccounts> accountsProvider) {
    return new NetworkModule_ProvideAuthTokenProviderFactory(accountsProvider);
  }

  public static AuthTokenProvider provideAuthTokenProvider(FirebaseAccounts accounts) {
    // checkNotNullFromProvides throws on a null module result.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthTokenProvider(accounts));
  }
}
