package app.pritanix.feature.live

import kotlinx.coroutines.Job

/** Suspends until [job] has completed. */
private suspend fun joinPreparedInvite(job: Job) = job.join()
