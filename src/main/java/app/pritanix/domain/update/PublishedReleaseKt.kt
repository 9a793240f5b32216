@file:JvmName("PublishedReleaseKt")

package app.pritanix.domain.update

/**
 * Whether [latest] is offered as an update: it must be for the installed environment
 * (case-insensitive) and have a strictly higher version code. A null release never offers.
 */
fun updateOffered(installedVersionCode: Int, installedEnvironment: String, latest: PublishedRelease?): Boolean =
    latest != null &&
        latest.environment.equals(installedEnvironment, ignoreCase = true) &&
        latest.versionCode > installedVersionCode
