/*
 * Produces a File for media caching by resolving a Context and passing it to
 * NetworkModule.INSTANCE.provideMediaCacheDirectory, rejecting a null result.
 */
package app.pritanix.data.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

/**
 * Calls through the NetworkModule singleton object to provide File.
 */
public final class NetworkModule_ProvideMediaCacheDirectoryFactory implements Factory<File> {
  /**
   * A provider, so the Context is looked up only when get() runs.
   */
  private final Provider<Context> contextProvider;

  private NetworkModule_ProvideMediaCacheDirectoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    // Each call resolves the Context and asks the module for the File again, so nothing is stored
    // here.
    return provideMediaCacheDirectory(contextProvider.get());
  }

  public static NetworkModule_ProvideMediaCacheDirectoryFactory create(Provider<Context> contextProvider) {
    return new NetworkModule_ProvideMediaCacheDirectoryFactory(contextProvider);
  }

  public static File provideMediaCacheDirectory(Context context) {
    // Static so a caller that already holds a Context can reach the module without a factory.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaCacheDirectory(context));
  }
}
