/*
 * Supplies HomeLayoutStore instances to Dagger by taking a Context from the injected provider and
 * passing it to the HomeLayoutStore constructor.
 */
package app.pritanix.data.preferences;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeLayoutStore_Factory implements Factory<HomeLayoutStore> {
  private final Provider<Context> contextProvider;

  private HomeLayoutStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeLayoutStore get() {
    // Each call builds a new HomeLayoutStore, resolving the Context again from the provider.
    return newInstance(contextProvider.get());
  }

  public static HomeLayoutStore_Factory create(Provider<Context> contextProvider) {
    return new HomeLayoutStore_Factory(contextProvider);
  }

  public static HomeLayoutStore newInstance(Context context) {
    return new HomeLayoutStore(context);
  }
}
