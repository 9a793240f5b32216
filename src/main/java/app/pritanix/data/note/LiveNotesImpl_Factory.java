/*
 * Supplies LiveNotesImpl instances to Dagger by combining a ControlPlaneApi and a LiveNotesStore,
 * each taken from its own provider, in a single constructor call. The two providers are stored
 * when the factory is created and are resolved only when get runs.
 */
package app.pritanix.data.note;

import app.pritanix.data.remote.ControlPlaneApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveNotesImpl_Factory implements Factory<LiveNotesImpl> {
  private final Provider<ControlPlaneApi> apiProvider;

  private final Provider<LiveNotesStore> storeProvider;

  private LiveNotesImpl_Factory(Provider<ControlPlaneApi> apiProvider,
      Provider<LiveNotesStore> storeProvider) {
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public LiveNotesImpl get() {
    // The api is fetched before the store, which matches the order of the LiveNotesImpl
    // constructor's parameters.
    return newInstance(apiProvider.get(), storeProvider.get());
  }

  public static LiveNotesImpl_Factory create(Provider<ControlPlaneApi> apiProvider,
      Provider<LiveNotesStore> storeProvider) {
    return new LiveNotesImpl_Factory(apiProvider, storeProvider);
  }

  /**
   * Lets callers that already hold both dependencies build the object directly, with no providers
   * involved.
   */
  public static LiveNotesImpl newInstance(ControlPlaneApi api, LiveNotesStore store) {
    return new LiveNotesImpl(api, store);
  }
}
