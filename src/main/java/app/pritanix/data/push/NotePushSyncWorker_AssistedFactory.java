package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Assisted factory for {@link NotePushSyncWorker}; Dagger generates the implementation.
 */
@AssistedFactory
public interface NotePushSyncWorker_AssistedFactory extends
    WorkerAssistedFactory<NotePushSyncWorker> {
}
