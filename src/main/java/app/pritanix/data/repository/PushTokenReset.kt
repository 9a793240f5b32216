/*
 * Declares a plain resync action and a suspending rotate action.
 */
package app.pritanix.data.repository

interface PushTokenReset {
    fun resync()

    suspend fun rotate()
}
