/*
 * Supplies MediaTransfer instances to Dagger by fetching an OkHttpClient from the injected
 * provider and passing it to the MediaTransfer constructor.
 */
package app.pritanix.data.media;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class MediaTransfer_Factory implements Factory<MediaTransfer> {
  private final Provider<OkHttpClient> clientProvider;

  private MediaTransfer_Factory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public MediaTransfer get() {
    // Each get call builds a new MediaTransfer, and the provider decides whether the client behind
    // it is shared or new.
    return newInstance(clientProvider.get());
  }

  public static MediaTransfer_Factory create(Provider<OkHttpClient> clientProvider) {
    return new MediaTransfer_Factory(clientProvider);
  }

  public static MediaTransfer newInstance(OkHttpClient client) {
    return new MediaTransfer(client);
  }
}
