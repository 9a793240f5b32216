/*
 * Supplies WorkManagerNotePushSyncScheduler objects for injection. Each get takes a WorkManager
 * from the held provider and passes it to newInstance, which calls the constructor. The
 * constructor is private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerNotePushSyncScheduler_Factory implements Factory<WorkManagerNotePushSyncScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private WorkManagerNotePushSyncScheduler_Factory(Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkManagerNotePushSyncScheduler get() {
    return newInstance(workManagerProvider.get());
  }

  public static WorkManagerNotePushSyncScheduler_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new WorkManagerNotePushSyncScheduler_Factory(workManagerProvider);
  }

  public static WorkManagerNotePushSyncScheduler newInstance(WorkManager workManager) {
    return new WorkManagerNotePushSyncScheduler(workManager);
  }
}
