/*
 * Adapts the worker factory to this assisted-factory interface, so a ProfileRefreshWorker can be
 * built from the Context and WorkerParameters that are known only when the work runs. Each create
 * call passes both to the held delegate, and the delegate adds the identity and media
 * repositories.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ProfileRefreshWorker_AssistedFactory_Impl implements ProfileRefreshWorker_AssistedFactory {
  private final ProfileRefreshWorker_Factory delegateFactory;

  ProfileRefreshWorker_AssistedFactory_Impl(ProfileRefreshWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ProfileRefreshWorker create(Context context, WorkerParameters workerParams) {
    // The delegate asks its providers again on this call, so any scoping of the repositories comes
    // from those providers.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<ProfileRefreshWorker_AssistedFactory> create(
      ProfileRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ProfileRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Gives the same result as create above, but typed as dagger.internal.Provider instead of
   * javax.inject.Provider.
   */
  public static dagger.internal.Provider<ProfileRefreshWorker_AssistedFactory> createFactoryProvider(
      ProfileRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ProfileRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }
}
