package app.pritanix.domain.stylus

/** S Pen insertion and removal events. */
enum class SPenEvent { INSERTED, REMOVED }
