/*
 * A listener itself, plus register and unregister for other answer listeners.
 */
package app.pritanix.domain.live

interface LiveInviteAnswerBus : LiveInviteAnswerListener {
    fun register(listener: LiveInviteAnswerListener)
    fun unregister(listener: LiveInviteAnswerListener)
}
