/*
 * Builds OutboxWorker instances from a Context and WorkerParameters supplied at run time, plus an
 * OutboxSender from an injected provider. It does not implement Factory because get needs those
 * run-time arguments.
 */
package app.pritanix.data.outbox;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class OutboxWorker_Factory {
  private final Provider<OutboxSender> senderProvider;

  private OutboxWorker_Factory(Provider<OutboxSender> senderProvider) {
    this.senderProvider = senderProvider;
  }

  /**
   * The context and parameters come from the caller for each worker, while the sender is resolved
   * fresh from the provider on every call.
   */
  public OutboxWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, senderProvider.get());
  }

  public static OutboxWorker_Factory create(Provider<OutboxSender> senderProvider) {
    return new OutboxWorker_Factory(senderProvider);
  }

  public static OutboxWorker newInstance(Context appContext, WorkerParameters workerParams,
      OutboxSender sender) {
    return new OutboxWorker(appContext, workerParams, sender);
  }
}
