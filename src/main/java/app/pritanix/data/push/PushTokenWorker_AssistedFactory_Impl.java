/*
 * Adapts the worker factory to this assisted-factory interface, so a PushTokenWorker can be built
 * from the Context and WorkerParameters that are known only when the work runs. Each create call
 * passes both to the held delegate, and the delegate adds the token repository.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PushTokenWorker_AssistedFactory_Impl implements PushTokenWorker_AssistedFactory {
  private final PushTokenWorker_Factory delegateFactory;

  PushTokenWorker_AssistedFactory_Impl(PushTokenWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PushTokenWorker create(Context context, WorkerParameters workerParams) {
    // The delegate asks its provider again on this call, so any scoping of the repository comes
    // from that provider.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<PushTokenWorker_AssistedFactory> create(
      PushTokenWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PushTokenWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Gives the same result as create above, but typed as dagger.internal.Provider instead of
   * javax.inject.Provider.
   */
  public static dagger.internal.Provider<PushTokenWorker_AssistedFactory> createFactoryProvider(
      PushTokenWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PushTokenWorker_AssistedFactory_Impl(delegateFactory));
  }
}
