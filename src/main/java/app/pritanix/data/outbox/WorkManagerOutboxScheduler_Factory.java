/*
 * Supplies WorkManagerOutboxScheduler instances to Dagger by taking a WorkManager from the
 * injected provider and passing it to the constructor.
 */
package app.pritanix.data.outbox;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerOutboxScheduler_Factory implements Factory<WorkManagerOutboxScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private WorkManagerOutboxScheduler_Factory(Provider<WorkManager> workManagerProvider) {
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkManagerOutboxScheduler get() {
    // The WorkManager is fetched only when get runs, not when the factory is created.
    return newInstance(workManagerProvider.get());
  }

  public static WorkManagerOutboxScheduler_Factory create(
      Provider<WorkManager> workManagerProvider) {
    return new WorkManagerOutboxScheduler_Factory(workManagerProvider);
  }

  /**
   * Direct construction for callers that already hold a WorkManager, with no provider involved.
   */
  public static WorkManagerOutboxScheduler newInstance(WorkManager workManager) {
    return new WorkManagerOutboxScheduler(workManager);
  }
}
