/*
 * Assisted factory interface through which androidx.hilt.work creates a WidgetRefreshWorker,
 * passing in the Context and parameters it has at run time.
 */
package app.pritanix.feature.widget;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface WidgetRefreshWorker_AssistedFactory extends WorkerAssistedFactory<WidgetRefreshWorker> {

}
