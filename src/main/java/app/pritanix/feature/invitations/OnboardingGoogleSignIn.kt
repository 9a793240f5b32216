package app.pritanix.feature.invitations

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * Show the Google account picker and report the pick to the ViewModel. A cancellation is
 * reported as [GooglePick.Cancelled] and then re-thrown, so structured concurrency keeps working.
 */
internal suspend fun pickAndReportGoogleAccount(context: Context, clientId: String, viewModel: OnboardingViewModel) {
    val pick = try {
        pickGoogleAccount(context, clientId)
    } catch (cancellation: CancellationException) {
        viewModel.googlePicked(GooglePick.Cancelled)
        throw cancellation
    }
    // Other exceptions propagate without any report.
    viewModel.googlePicked(pick)
}
