/*
 * Declares one suspending operation that forgets a conversation by its id.
 */
package app.pritanix.data.repository

interface GoneDirectChats {
    suspend fun forget(conversationId: String)
}
