/*
 * Implements the worker's assisted factory by forwarding the run-time Context and WorkerParameters
 * to WidgetRefreshWorker_Factory, which adds the injected dependencies. Both static create methods
 * wrap a new implementation in an InstanceFactory. They differ only in whether they return a
 * javax.inject Provider or a dagger.internal Provider.
 */
package app.pritanix.feature.widget;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WidgetRefreshWorker_AssistedFactory_Impl implements WidgetRefreshWorker_AssistedFactory {
  private final WidgetRefreshWorker_Factory delegateFactory;

  WidgetRefreshWorker_AssistedFactory_Impl(WidgetRefreshWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WidgetRefreshWorker create(Context context, WorkerParameters workerParams) {
    // A new worker is built on each call, because the delegate's get always constructs one.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<WidgetRefreshWorker_AssistedFactory> create(
      WidgetRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WidgetRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WidgetRefreshWorker_AssistedFactory> createFactoryProvider(
      WidgetRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WidgetRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }
}
