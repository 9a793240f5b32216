/*
 * Supplies StylusPreferencesStore instances to Dagger. The store is built from an AppPreferences
 * taken from the injected provider, not from a Context as the other preference stores are.
 */
package app.pritanix.data.preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StylusPreferencesStore_Factory implements Factory<StylusPreferencesStore> {
  private final Provider<AppPreferences> preferencesProvider;

  private StylusPreferencesStore_Factory(Provider<AppPreferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public StylusPreferencesStore get() {
    // AppPreferences is resolved on every get call, so any sharing of that object depends on how
    // its provider is scoped.
    return newInstance(preferencesProvider.get());
  }

  public static StylusPreferencesStore_Factory create(
      Provider<AppPreferences> preferencesProvider) {
    return new StylusPreferencesStore_Factory(preferencesProvider);
  }

  /**
   * Direct construction for callers that already hold an AppPreferences, with no provider
   * involved.
   */
  public static StylusPreferencesStore newInstance(AppPreferences preferences) {
    return new StylusPreferencesStore(preferences);
  }
}
