/*
 * Produces LegacyCredentials by resolving a StoredLegacyCredentials instance and passing it to
 * NetworkModule.INSTANCE.provideLegacyCredentials, which may return the input or another object;
 * the null check applies either way.
 */
package app.pritanix.data.di;

import app.pritanix.data.identity.LegacyCredentials;
import app.pritanix.data.identity.StoredLegacyCredentials;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls through the NetworkModule singleton object to provide LegacyCredentials.
 */
public final class NetworkModule_ProvideLegacyCredentialsFactory implements Factory<LegacyCredentials> {
  /**
   * Held as a provider, so the stored credentials are resolved only at get() time.
   */
  private final Provider<StoredLegacyCredentials> storedProvider;

  private NetworkModule_ProvideLegacyCredentialsFactory(Provider<StoredLegacyCredentials> storedProvider) {
    this.storedProvider = storedProvider;
  }

  @Override
  public LegacyCredentials get() {
    // Resolved afresh on every call; no result is cached between calls.
    return provideLegacyCredentials(storedProvider.get());
  }

  public static NetworkModule_ProvideLegacyCredentialsFactory create(Provider<StoredLegacyCredentials> storedProvider) {
    return new NetworkModule_ProvideLegacyCredentialsFactory(storedProvider);
  }

  public static LegacyCredentials provideLegacyCredentials(StoredLegacyCredentials stored) {
    // checkNotNullFromProvides turns a null from the module into an exception.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLegacyCredentials(stored));
  }
}
