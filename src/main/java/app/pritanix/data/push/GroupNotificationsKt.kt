@file:JvmName("GroupNotificationsKt")

package app.pritanix.data.push

import app.pritanix.core.R
import app.pritanix.core.ui.UiText

// Maps a group change to a UiText. The group/member names stay raw data; only the phrasing
// resolves from a resource.

/**
 * The tray text for a group change: one string resource per change type, posted by
 * [GroupNotifications].
 */
internal fun groupChangedText(event: GroupChangedEvent): UiText {
    val actor = nameOrSomeone(event.actorDisplayName)
    // A blank target name falls back to the lower-case "someone" resource.
    val target = UiText.Raw(event.targetDisplayName).takeIf { event.targetDisplayName.isNotBlank() }
        ?: UiText.Res(R.string.contacts_someone_lower)
    val group = event.groupName.groupOrTheGroup()
    // Argument order must match each resource's placeholders: LEFT and JOINED take target then
    // group, while the others put actor first. RENAMED passes the new name, or target when the
    // name is blank. An unrecognised change string still gets the generic text instead of no
    // notification.
    return when (event.change) {
        "MEMBER_LEFT" -> UiText.Res(R.string.notif_group_left, target, group)
        "MEMBER_JOINED" -> UiText.Res(R.string.notif_group_joined, target, group)
        "MEMBER_REMOVED" -> UiText.Res(R.string.notif_group_removed, actor, target, group)
        "ROLE_CHANGED" -> UiText.Res(R.string.notif_group_role, actor, target, group)
        "OWNERSHIP_TRANSFERRED" -> UiText.Res(R.string.notif_group_owner, actor, target, group)
        "RENAMED" -> UiText.Res(R.string.notif_group_renamed, actor, event.groupName.takeIf { it.isNotBlank() }?.let { UiText.Raw(it) } ?: target)
        else -> UiText.Res(R.string.notif_group_changed, group)
    }
}

/**
 * The tray text for a `GROUP_ACCESS_REVOKED` push: the participant can no longer read this group.
 */
internal fun groupAccessRevokedText(event: GroupAccessRevokedEvent): UiText =
    UiText.Res(R.string.notif_group_revoked, event.groupName.groupOrTheGroup())

/** A group with no name reads as "the group"; named groups stay raw data. */
private fun String.groupOrTheGroup(): UiText =
    if (isNotBlank()) UiText.Raw(this) else UiText.Res(R.string.notif_group_the_group)
