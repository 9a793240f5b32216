/*
 * Adds GroupAccessRevokedWorker's assisted factory to the multibound map of WorkerAssistedFactory
 * entries, under a string key that must stay equal to the worker's fully qualified class name.
 */
package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface GroupAccessRevokedWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("app.pritanix.data.push.GroupAccessRevokedWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      GroupAccessRevokedWorker_AssistedFactory factory);
}
