/*
 * Supplies MediaCache instances to Dagger by taking a root File from the injected provider and
 * passing it to the MediaCache constructor.
 */
package app.pritanix.data.media;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.io.File;

public final class MediaCache_Factory implements Factory<MediaCache> {
  private final Provider<File> rootProvider;

  private MediaCache_Factory(Provider<File> rootProvider) {
    this.rootProvider = rootProvider;
  }

  @Override
  public MediaCache get() {
    // The provider is asked again on every get call, so each MediaCache receives whatever File the
    // provider returns at that moment.
    return newInstance(rootProvider.get());
  }

  public static MediaCache_Factory create(Provider<File> rootProvider) {
    return new MediaCache_Factory(rootProvider);
  }

  public static MediaCache newInstance(File root) {
    return new MediaCache(root);
  }
}
