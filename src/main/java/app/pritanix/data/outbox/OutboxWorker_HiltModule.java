/*
 * Adds the OutboxWorker assisted factory to Hilt's map of worker factories so WorkManager can
 * create the worker by name.
 */
package app.pritanix.data.outbox;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface OutboxWorker_HiltModule {
  /**
   * The map key is the worker's fully qualified class name, which is the name used to look up a
   * factory when a worker is created.
   */
  @Binds
  @IntoMap
  @StringKey("app.pritanix.data.outbox.OutboxWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(OutboxWorker_AssistedFactory factory);
}
