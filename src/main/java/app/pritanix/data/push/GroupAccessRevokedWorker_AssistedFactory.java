package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Assisted factory for {@link GroupAccessRevokedWorker}; Dagger generates the implementation.
 */
@AssistedFactory
public interface GroupAccessRevokedWorker_AssistedFactory extends
    WorkerAssistedFactory<GroupAccessRevokedWorker> {
}
