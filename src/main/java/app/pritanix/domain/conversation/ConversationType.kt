package app.pritanix.domain.conversation

/** Direct 1:1 or group. */
enum class ConversationType { DIRECT, GROUP }
