/*
 * Builds ProfileRefreshWorker instances by combining values supplied per run with repositories
 * taken from providers. get takes the Context and WorkerParameters, then asks each provider for an
 * IdentityRepository and a MediaRepository. It passes all four to newInstance, which calls the
 * worker constructor. The constructor is private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.media.MediaRepository;

import dagger.internal.Provider;

public final class ProfileRefreshWorker_Factory {
  private final Provider<IdentityRepository> identityProvider;

  private final Provider<MediaRepository> mediaProvider;

  private ProfileRefreshWorker_Factory(Provider<IdentityRepository> identityProvider,
      Provider<MediaRepository> mediaProvider) {
    this.identityProvider = identityProvider;
    this.mediaProvider = mediaProvider;
  }

  /**
   * Both providers are queried on every call, in argument order: identity first, then media.
   */
  public ProfileRefreshWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, identityProvider.get(), mediaProvider.get());
  }

  public static ProfileRefreshWorker_Factory create(Provider<IdentityRepository> identityProvider,
      Provider<MediaRepository> mediaProvider) {
    return new ProfileRefreshWorker_Factory(identityProvider, mediaProvider);
  }

  public static ProfileRefreshWorker newInstance(Context context, WorkerParameters workerParams,
      IdentityRepository identity, MediaRepository media) {
    return new ProfileRefreshWorker(context, workerParams, identity, media);
  }
}
