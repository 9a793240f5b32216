/*
 * Produces the OkHttpClient that needs a FirebaseAuthInterceptor and an AppEnvironment: get()
 * resolves both providers, passes them to NetworkModule.INSTANCE.provideOkHttpClient and rejects a
 * null result.
 */
package app.pritanix.data.di;

import app.pritanix.core.environment.AppEnvironment;
import app.pritanix.data.remote.FirebaseAuthInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

/**
 * Calls through the NetworkModule singleton object to provide OkHttpClient.
 */
public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  /**
   * Both dependencies are kept as providers, so neither is resolved until get() runs.
   */
  private final Provider<FirebaseAuthInterceptor> authInterceptorProvider;

  private final Provider<AppEnvironment> environmentProvider;

  private NetworkModule_ProvideOkHttpClientFactory(Provider<FirebaseAuthInterceptor> authInterceptorProvider, Provider<AppEnvironment> environmentProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.environmentProvider = environmentProvider;
  }

  @Override
  public OkHttpClient get() {
    // Java evaluates arguments left to right, so the interceptor is resolved before the
    // environment, and both are fetched again on every call.
    return provideOkHttpClient(authInterceptorProvider.get(), environmentProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<FirebaseAuthInterceptor> authInterceptorProvider, Provider<AppEnvironment> environmentProvider) {
    // Interceptor provider first, environment provider second; the two types differ, so passing
    // them the other way round does not compile.
    return new NetworkModule_ProvideOkHttpClientFactory(authInterceptorProvider, environmentProvider);
  }

  public static OkHttpClient provideOkHttpClient(FirebaseAuthInterceptor authInterceptor, AppEnvironment environment) {
    // Static so callers already holding both values can call the module directly; a null result
    // throws.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(authInterceptor, environment));
  }
}
