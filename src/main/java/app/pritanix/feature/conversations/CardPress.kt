package app.pritanix.feature.conversations

/** What a press on a conversation card resolved to. */
enum class CardPress {
    Tap,

    Swipe,

    /**
     * The press ended without resolving to either a tap or a swipe.
     */
    Cancelled,
}
