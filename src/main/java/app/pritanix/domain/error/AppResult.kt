package app.pritanix.domain.error

/**
 * Outcome of a repository/mutation call: either a [Success] value or a
 * [Failure] carrying a [DomainError].
 */
sealed interface AppResult<out T> {
    data class Success<T>(val value: T) : AppResult<T>

    /**
     * Nothing lets a Failure stand in for any AppResult type.
     */
    data class Failure(val error: DomainError) : AppResult<Nothing>
}

/** Maps the success value, passing a failure through untouched. */
inline fun <T, R> AppResult<T>.map(transform: (T) -> R): AppResult<R> =
    when (this) {
        is AppResult.Success -> AppResult.Success(transform(value))
        is AppResult.Failure -> this
    }

/**
 * Success(null) and a failure both give null here.
 */
fun <T> AppResult<T>.valueOrNull(): T? = (this as? AppResult.Success<T>)?.value
