/*
 * Adds the NotePushSyncWorker assisted factory to a string-keyed map of worker factories. The key
 * is the worker's fully qualified class name, so a lookup by that name finds this factory.
 */
package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface NotePushSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("app.pritanix.data.push.NotePushSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(NotePushSyncWorker_AssistedFactory factory);
}
