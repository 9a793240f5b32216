package app.pritanix.data.revision

/** Hard cap on one delta upload, in bytes (2 MiB). */
internal const val MAX_DELTA_BYTES = 2 * 1024 * 1024

/** Whether a serialized delta exceeds [limitBytes] and must not be uploaded. */
internal fun deltaExceedsUploadLimit(size: Int, limitBytes: Int = MAX_DELTA_BYTES): Boolean =
    size > limitBytes
