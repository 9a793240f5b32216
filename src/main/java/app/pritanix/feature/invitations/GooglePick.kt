package app.pritanix.feature.invitations

import android.accounts.AccountManager
import android.content.Context

/** Outcome of the Google account picker. */
internal sealed interface GooglePick {
    /** The user closed the picker. */
    data object Cancelled : GooglePick

    /** The device holds no Google account. */
    data object NoAccount : GooglePick

    /** An account was there but no token could be had. */
    data object Failed : GooglePick

    /** The picked account's Google ID token, issued for the web client id. */
    data class Token(val idToken: String) : GooglePick
}

/**
 * Picks a Google account for [clientId]. Without a Google account on the device this is [GooglePick.NoAccount];
 * an ID token needs Google Play services, which this build does not carry, so an account gives
 * [GooglePick.Failed].
 */
internal suspend fun pickGoogleAccount(context: Context, clientId: String): GooglePick {
    val accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)
    return if (accounts.isEmpty()) GooglePick.NoAccount else GooglePick.Failed
}

private const val GOOGLE_ACCOUNT_TYPE = "com.google"
