/*
 * Adapts GroupAccessRevokedWorker_Factory to the GroupAccessRevokedWorker_AssistedFactory
 * interface. create(Context, WorkerParameters) forwards both call-time arguments to the delegate,
 * which adds the injected ConversationRepository and builds the worker.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class GroupAccessRevokedWorker_AssistedFactory_Impl implements GroupAccessRevokedWorker_AssistedFactory {
  private final GroupAccessRevokedWorker_Factory delegateFactory;

  GroupAccessRevokedWorker_AssistedFactory_Impl(GroupAccessRevokedWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public GroupAccessRevokedWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  /**
   * Both static methods wrap one new adapter in an InstanceFactory, so every get() on the returned
   * provider gives back that same adapter; they differ only in which Provider type they return.
   */
  public static Provider<GroupAccessRevokedWorker_AssistedFactory> create(
      GroupAccessRevokedWorker_Factory delegateFactory) {
    return InstanceFactory.create(new GroupAccessRevokedWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<GroupAccessRevokedWorker_AssistedFactory> createFactoryProvider(
      GroupAccessRevokedWorker_Factory delegateFactory) {
    return InstanceFactory.create(new GroupAccessRevokedWorker_AssistedFactory_Impl(delegateFactory));
  }
}
