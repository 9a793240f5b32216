/*
 * Builds PushTokenWorker instances by combining values supplied per run with a PushTokenRepository
 * taken from a provider. get adds that repository to the Context and WorkerParameters and calls
 * the worker constructor through newInstance. The constructor is private, so create is the only
 * way to get a factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.pritanix.domain.push.PushTokenRepository;

import dagger.internal.Provider;

public final class PushTokenWorker_Factory {
  private final Provider<PushTokenRepository> tokensProvider;

  private PushTokenWorker_Factory(Provider<PushTokenRepository> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  /**
   * The provider is queried on every call, not once when the factory is made.
   */
  public PushTokenWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, tokensProvider.get());
  }

  public static PushTokenWorker_Factory create(Provider<PushTokenRepository> tokensProvider) {
    return new PushTokenWorker_Factory(tokensProvider);
  }

  public static PushTokenWorker newInstance(Context context, WorkerParameters workerParams,
      PushTokenRepository tokens) {
    return new PushTokenWorker(context, workerParams, tokens);
  }
}
