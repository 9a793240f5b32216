/*
 * Declares the assisted factory that builds a ProfileRefreshWorker from a run-time Context and
 * WorkerParameters.
 */
package app.pritanix.data.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ProfileRefreshWorker_AssistedFactory extends WorkerAssistedFactory<ProfileRefreshWorker> {
}
