/*
 * Registers WidgetRefreshWorker_AssistedFactory in a String-keyed map of worker factories. The key
 * must stay equal to the worker's fully qualified class name.
 */
package app.pritanix.feature.widget;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface WidgetRefreshWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("app.pritanix.feature.widget.WidgetRefreshWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      WidgetRefreshWorker_AssistedFactory factory);
}
