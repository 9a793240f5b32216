/*
 * Declares the assisted factory through which Hilt's worker machinery builds OutboxWorker
 * instances.
 */
package app.pritanix.data.outbox;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface OutboxWorker_AssistedFactory extends WorkerAssistedFactory<OutboxWorker> {
}
