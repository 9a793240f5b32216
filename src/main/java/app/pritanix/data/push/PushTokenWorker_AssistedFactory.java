/*
 * Declares the assisted factory that builds a PushTokenWorker from a run-time Context and
 * WorkerParameters.
 */
package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PushTokenWorker_AssistedFactory extends WorkerAssistedFactory<PushTokenWorker> {
}
