/*
 * Supplies LocalPhotoStore instances to Dagger by taking a Context from the injected provider and
 * passing it to the LocalPhotoStore constructor.
 */
package app.pritanix.data.photo;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LocalPhotoStore_Factory implements Factory<LocalPhotoStore> {
  private final Provider<Context> contextProvider;

  private LocalPhotoStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalPhotoStore get() {
    // A new LocalPhotoStore is built on every get call, and the provider decides which Context it
    // receives.
    return newInstance(contextProvider.get());
  }

  public static LocalPhotoStore_Factory create(Provider<Context> contextProvider) {
    return new LocalPhotoStore_Factory(contextProvider);
  }

  public static LocalPhotoStore newInstance(Context context) {
    return new LocalPhotoStore(context);
  }
}
