/*
 * Supplies WorkManagerPushTokenScheduler objects for injection. Each get takes a WorkManager from
 * the held provider and passes it to newInstance, which calls the constructor. The constructor is
 * private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerPushTokenScheduler_Factory implements Factory<WorkManagerPushTokenScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private WorkManagerPushTokenScheduler_Factory(Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkManagerPushTokenScheduler get() {
    return newInstance(workManagerProvider.get());
  }

  public static WorkManagerPushTokenScheduler_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new WorkManagerPushTokenScheduler_Factory(workManagerProvider);
  }

  public static WorkManagerPushTokenScheduler newInstance(WorkManager workManager) {
    return new WorkManagerPushTokenScheduler(workManager);
  }
}
