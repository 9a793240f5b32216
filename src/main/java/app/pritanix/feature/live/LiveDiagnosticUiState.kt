/*
 * Snapshot of the live diagnostic screen: profile, conversations and selection, the session id to
 * join, four Boolean toggles and diagnostics. The defaults give an empty, all-off starting state.
 */
package app.pritanix.feature.live

import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.identity.Profile

data class LiveDiagnosticUiState(
  val profile: Profile? = null,
  val conversations: List<Conversation> = emptyList(),
  val selected: Conversation? = null,
  val joinSessionId: String = "",
  val relayOnly: Boolean = false,
  val avoidRelay: Boolean = false,
  val forgeSignatures: Boolean = false,
  val verboseLogging: Boolean = false,
  val diagnostics: LiveDiagnostics = LiveDiagnostics(),
)
