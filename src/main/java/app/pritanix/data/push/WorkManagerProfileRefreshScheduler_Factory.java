/*
 * Supplies WorkManagerProfileRefreshScheduler objects for injection. Each get takes a WorkManager
 * from the held provider and passes it to newInstance, which calls the constructor. The
 * constructor is private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerProfileRefreshScheduler_Factory implements Factory<WorkManagerProfileRefreshScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private WorkManagerProfileRefreshScheduler_Factory(Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkManagerProfileRefreshScheduler get() {
    return newInstance(workManagerProvider.get());
  }

  public static WorkManagerProfileRefreshScheduler_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new WorkManagerProfileRefreshScheduler_Factory(workManagerProvider);
  }

  public static WorkManagerProfileRefreshScheduler newInstance(WorkManager workManager) {
    return new WorkManagerProfileRefreshScheduler(workManager);
  }
}
