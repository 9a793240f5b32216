package app.pritanix.feature.conversations

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.domain.error.DomainError

// Steps before the current one get the first state text, the current one the second, later ones the third.
private fun SemanticsPropertyReceiver.stepStateDescription(
    index: Int,
    step: Int,
    stepStates: List<String>,
) {
    // stepStates needs at least three entries, or reading it throws. With step = 1, index 0 reads
    // "before", index 1 "current", and indexes 2 and up all read the third entry.
    this.stateDescription = when {
        index < step -> stepStates[0]
        index == step -> stepStates[1]
        else -> stepStates[2]
    }
}

@Composable
private fun Notice(text: String) {
    Text(
        text = text,
        color = NibiColors.textPrimary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NibiColors.surface)
            .border(1.dp, NibiColors.warning, RoundedCornerShape(16.dp))
            .padding(14.dp),
    )
}

@Composable
private fun Title(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.headlineSmall,
        color = NibiColors.textPrimary,
        textAlign = TextAlign.Center,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun Helper(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = NibiColors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = 6.dp),
    )
}

private fun shareLink(
    context: Context,
    url: String,
) {
    // ACTION_SEND with a text/plain type and the link in EXTRA_TEXT offers any app that accepts
    // plain text.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // The chooser makes the user pick a target each time.
    ContextCompat.startActivity(
        context,
        Intent.createChooser(intent, context.getString(R.string.new_group_clip)),
        null,
    )
}

/**
 * Returns a string resource id, not text. Only Offline gets its own message; every other
 * DomainError falls back to the generic try-again string.
 */
fun DomainError.describeNewGroup(): Int = when (this) {
    is DomainError.Offline -> R.string.new_group_error_offline
    else -> R.string.new_group_error_try_again
}
