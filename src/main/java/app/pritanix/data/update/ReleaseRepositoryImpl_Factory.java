/*
 * Builds ReleaseRepositoryImpl objects from a ControlPlaneApi provider and a CoroutineDispatcher
 * provider. create keeps both providers, and each get() reads them again and passes the values to
 * newInstance, which just calls the constructor.
 */
package app.pritanix.data.update;

import app.pritanix.data.remote.ControlPlaneApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ReleaseRepositoryImpl_Factory implements Factory<ReleaseRepositoryImpl> {
  private final Provider<ControlPlaneApi> apiProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private ReleaseRepositoryImpl_Factory(Provider<ControlPlaneApi> apiProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.apiProvider = apiProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public ReleaseRepositoryImpl get() {
    // Each call yields a new repository, and any sharing of the API or dispatcher comes from the
    // providers' own scope.
    return newInstance(apiProvider.get(), ioProvider.get());
  }

  public static ReleaseRepositoryImpl_Factory create(Provider<ControlPlaneApi> apiProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new ReleaseRepositoryImpl_Factory(apiProvider, ioProvider);
  }

  public static ReleaseRepositoryImpl newInstance(ControlPlaneApi api, CoroutineDispatcher io) {
    return new ReleaseRepositoryImpl(api, io);
  }
}
