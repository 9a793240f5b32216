/*
 * Supplies WorkManagerGroupAccessRevokedScheduler objects for injection. Each get takes a
 * WorkManager from the held provider and passes it to newInstance, which calls the constructor.
 * The constructor is private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerGroupAccessRevokedScheduler_Factory implements Factory<WorkManagerGroupAccessRevokedScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private WorkManagerGroupAccessRevokedScheduler_Factory(Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkManagerGroupAccessRevokedScheduler get() {
    return newInstance(workManagerProvider.get());
  }

  public static WorkManagerGroupAccessRevokedScheduler_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new WorkManagerGroupAccessRevokedScheduler_Factory(workManagerProvider);
  }

  public static WorkManagerGroupAccessRevokedScheduler newInstance(WorkManager workManager) {
    return new WorkManagerGroupAccessRevokedScheduler(workManager);
  }
}
