package app.pritanix.domain.stylus

/** What a removal does, after every gate. */
enum class SPenEjectOutcome { LAUNCH, NOTIFY, NOTHING }
