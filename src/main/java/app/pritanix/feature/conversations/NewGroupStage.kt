package app.pritanix.feature.conversations

/** The stages of creating a new group. */
enum class NewGroupStage {
    NAME,
    MEMBERS,
    PICTURE,
    /**
     * The last constant, so ordinal and entries end with it.
     */
    DONE,
}
