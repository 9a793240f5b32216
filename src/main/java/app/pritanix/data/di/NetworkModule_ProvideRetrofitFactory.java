/*
 * Produces Retrofit from an OkHttpClient, a Json instance and an AppEnvironment by resolving all
 * three providers and passing them to NetworkModule.INSTANCE.provideRetrofit. The ControlPlaneApi
 * factory in this package takes the resulting Retrofit as its input.
 */
package app.pritanix.data.di;

import app.pritanix.core.environment.AppEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Calls through the NetworkModule singleton object to provide Retrofit.
 */
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  /**
   * All three inputs are held as providers, so none of them is resolved until get() runs.
   */
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<AppEnvironment> environmentProvider;

  private NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider, Provider<AppEnvironment> environmentProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
    this.environmentProvider = environmentProvider;
  }

  @Override
  public Retrofit get() {
    // Arguments are resolved left to right, client first, then Json, then environment, and each
    // get() resolves all three again.
    return provideRetrofit(clientProvider.get(), jsonProvider.get(), environmentProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider, Provider<AppEnvironment> environmentProvider) {
    // Parameter order is fixed by type, so a call with the inputs in the wrong order fails to
    // compile rather than mixing them up.
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, jsonProvider, environmentProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, Json json, AppEnvironment environment) {
    // checkNotNullFromProvides throws when the module returns null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, json, environment));
  }
}
