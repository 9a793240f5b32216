/*
 * Produces the Json instance from NetworkModule.INSTANCE.provideJson, which takes no inputs; the
 * Retrofit factory in this package takes Json as one of its inputs.
 */
package app.pritanix.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

/**
 * Calls through the NetworkModule singleton object to provide Json.
 */
public final class NetworkModule_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static NetworkModule_ProvideJsonFactory create() {
    // Returns the shared stateless factory held in InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    // A null result from the module throws here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideJson());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideJsonFactory INSTANCE = new NetworkModule_ProvideJsonFactory();
  }
}
