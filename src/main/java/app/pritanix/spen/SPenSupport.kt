package app.pritanix.spen

import android.content.Context
import android.os.Build

/**
 * Whether this device has an S Pen: the manufacturer is Samsung and the
 * S Pen system feature is present.
 */
class SPenSupport(
    private val manufacturer: () -> String,
    private val hasSystemFeature: (String) -> Boolean,
) {
    /**
     * Both checks must pass. The manufacturer match ignores case, so "Samsung" and "samsung" both
     * count.
     */
    fun hasSPen(): Boolean =
        manufacturer().equals(SAMSUNG, ignoreCase = true) && hasSystemFeature(FEATURE_SPEN_USP)

    companion object {
        private const val SAMSUNG = "samsung"
        const val FEATURE_SPEN_USP = "com.sec.feature.spen_usp"

        // Build.MANUFACTURER and the package manager are read on each hasSPen call.
        fun of(context: Context) = SPenSupport(
            manufacturer = { Build.MANUFACTURER },
            hasSystemFeature = { context.packageManager.hasSystemFeature(it) },
        )
    }
}
