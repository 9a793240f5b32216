package app.pritanix.feature.live

import kotlinx.coroutines.channels.Channel

/** Suspends until an answer arrives on [answered]. */
private suspend fun receiveAnswer(answered: Channel<Unit>) = answered.receive()
