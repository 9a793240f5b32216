package app.pritanix.feature.conversations

/** The items about to be deleted, split into delete-for-everyone and delete-for-me. */
data class DeletePlan(val forEveryone: List<String>, val forMe: List<String>) {
    /**
     * Recomputed on every read; an id in both lists counts twice.
     */
    val count: Int get() = forEveryone.size + forMe.size
}
