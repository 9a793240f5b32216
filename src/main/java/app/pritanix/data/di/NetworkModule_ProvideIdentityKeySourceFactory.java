/*
 * Produces an IdentityKeySource by resolving a DeviceKeyStore and passing it to
 * NetworkModule.INSTANCE.provideIdentityKeySource, rejecting a null result.
 */
package app.pritanix.data.di;

import app.pritanix.data.identity.DeviceKeyStore;
import app.pritanix.data.identity.IdentityKeySource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls through the NetworkModule singleton object to provide IdentityKeySource.
 */
public final class NetworkModule_ProvideIdentityKeySourceFactory implements Factory<IdentityKeySource> {
  /**
   * A provider, so the key store is resolved only when get() runs, not when the factory is built.
   */
  private final Provider<DeviceKeyStore> keysProvider;

  private NetworkModule_ProvideIdentityKeySourceFactory(Provider<DeviceKeyStore> keysProvider) {
    this.keysProvider = keysProvider;
  }

  @Override
  public IdentityKeySource get() {
    // The key store is fetched and the module called again on every call; nothing is kept.
    return provideIdentityKeySource(keysProvider.get());
  }

  public static NetworkModule_ProvideIdentityKeySourceFactory create(Provider<DeviceKeyStore> keysProvider) {
    return new NetworkModule_ProvideIdentityKeySourceFactory(keysProvider);
  }

  public static IdentityKeySource provideIdentityKeySource(DeviceKeyStore keys) {
    // Static so a caller already holding a DeviceKeyStore can skip the factory.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideIdentityKeySource(keys));
  }
}
