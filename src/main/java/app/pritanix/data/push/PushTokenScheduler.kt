/*
 * Contract for requesting a background push token sync.
 */
package app.pritanix.data.push

interface PushTokenScheduler {
    fun scheduleSync()
}
