/*
 * Produces the ControlPlaneApi by resolving a Retrofit instance and passing it to
 * NetworkModule.INSTANCE.provideControlPlaneApi; the Retrofit factory in this package is what
 * builds that Retrofit type.
 */
package app.pritanix.data.di;

import app.pritanix.data.remote.ControlPlaneApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

/**
 * Calls through the NetworkModule singleton object to provide ControlPlaneApi.
 */
public final class NetworkModule_ProvideControlPlaneApiFactory implements Factory<ControlPlaneApi> {
  /**
   * A provider, so Retrofit is not built until get() is called.
   */
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideControlPlaneApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ControlPlaneApi get() {
    // Nothing is cached, so every call resolves Retrofit and asks the module for a new API object.
    return provideControlPlaneApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideControlPlaneApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideControlPlaneApiFactory(retrofitProvider);
  }

  public static ControlPlaneApi provideControlPlaneApi(Retrofit retrofit) {
    // A null from the module becomes an exception here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideControlPlaneApi(retrofit));
  }
}
