/*
 * Produces an AccountProvider by resolving a FirebaseAccounts instance and passing it to
 * NetworkModule.INSTANCE.provideAccountProvider; the AuthTokenProvider factory in this package
 * takes the same FirebaseAccounts input.
 */
package app.pritanix.data.di;

import app.pritanix.data.identity.AccountProvider;
import app.pritanix.data.identity.FirebaseAccounts;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls through the NetworkModule singleton object to provide AccountProvider.
 */
public final class NetworkModule_ProvideAccountProviderFactory implements Factory<AccountProvider> {
  private final Provider<FirebaseAccounts> accountsProvider;

  private NetworkModule_ProvideAccountProviderFactory(Provider<FirebaseAccounts> accountsProvider) {
    this.accountsProvider = accountsProvider;
  }

  @Override
  public AccountProvider get() {
    // FirebaseAccounts is resolved afresh on each get(), and the result is not cached here.
    return provideAccountProvider(accountsProvider.get());
  }

  public static NetworkModule_ProvideAccountProviderFactory create(Provider<FirebaseAccounts> accountsProvider) {
    return new NetworkModule_ProvideAccountProviderFactory(accountsProvider);
  }

  public static AccountProvider provideAccountProvider(FirebaseAccounts accounts) {
    // A null from the module raises an exception rather than reaching the caller.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAccountProvider(accounts));
  }
}
