/*
 * Adapts the worker factory to the assisted-factory interface, so a NotePushSyncWorker can be
 * built from the Context and WorkerParameters that are known only when the work runs. Each create
 * call passes both arguments to the held delegate, and the delegate adds the repository and the
 * scheduler.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class NotePushSyncWorker_AssistedFactory_Impl implements NotePushSyncWorker_AssistedFactory {
  private final NotePushSyncWorker_Factory delegateFactory;

  NotePushSyncWorker_AssistedFactory_Impl(NotePushSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public NotePushSyncWorker create(Context context, WorkerParameters workerParams) {
    // The delegate asks its providers again on this call, so any scoping of the injected
    // dependencies comes from those providers.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<NotePushSyncWorker_AssistedFactory> create(
      NotePushSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new NotePushSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Gives the same result as create above, but typed as dagger.internal.Provider instead of
   * javax.inject.Provider.
   */
  public static dagger.internal.Provider<NotePushSyncWorker_AssistedFactory> createFactoryProvider(
      NotePushSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new NotePushSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
