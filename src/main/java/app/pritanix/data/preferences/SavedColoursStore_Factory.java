/*
 * Supplies SavedColoursStore instances to Dagger by taking a Context from the injected provider
 * and passing it to the SavedColoursStore constructor.
 */
package app.pritanix.data.preferences;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedColoursStore_Factory implements Factory<SavedColoursStore> {
  private final Provider<Context> contextProvider;

  private SavedColoursStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SavedColoursStore get() {
    // A new SavedColoursStore is built on each call, using the Context the provider returns at
    // that moment.
    return newInstance(contextProvider.get());
  }

  public static SavedColoursStore_Factory create(Provider<Context> contextProvider) {
    return new SavedColoursStore_Factory(contextProvider);
  }

  public static SavedColoursStore newInstance(Context context) {
    return new SavedColoursStore(context);
  }
}
