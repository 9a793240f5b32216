package app.pritanix.domain.error

/**
 * Why an operation failed, modeled from the caller's point of view rather
 * than from the transport that reported it.
 */
sealed interface DomainError {
    /** Request/response shape didn't match what was expected. */
    data object Malformed : DomainError

    /**
     * A service-level rejection, with its status and the reason code the
     * backend reported, if any.
     */
    data class Service(val status: Int, val code: String?) : DomainError

    /** Network unavailable. */
    data object Offline : DomainError

    /** Anything else. */
    data object Unknown : DomainError

    /** On-device persistence failed. */
    data object Storage : DomainError
}
