package app.pritanix.feature.conversations

/** What an entry in the "+" menu does when tapped. */
enum class HomeMenuAction { ADD, SCAN, CREATE_GROUP, CONTACTS }
