/*
 * Produces an OkHttpClient from NetworkModule.INSTANCE.provideUnauthenticatedClient, which takes
 * no inputs, unlike the OkHttpClient factory in this package that needs an auth interceptor and an
 * environment.
 */
package app.pritanix.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Calls through the NetworkModule singleton object to provide OkHttpClient.
 */
public final class NetworkModule_ProvideUnauthenticatedClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideUnauthenticatedClient();
  }

  public static NetworkModule_ProvideUnauthenticatedClientFactory create() {
    // Always returns the same stateless factory held in InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideUnauthenticatedClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideUnauthenticatedClient());
  }

  private static final class InstanceHolder {
    /**
     * Built when InstanceHolder is first loaded, which happens on the first create() call.
     */
    static final NetworkModule_ProvideUnauthenticatedClientFactory INSTANCE = new NetworkModule_ProvideUnauthenticatedClientFactory();
  }
}
