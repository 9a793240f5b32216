/*
 * Holds three fixed user-facing texts for widget error states as compile-time string constants.
 */
package app.pritanix.feature.widget

/**
 * User-facing widget error messages.
 */
public object WidgetErrors {
    public const val OFFLINE: String = "Offline"
    public const val GONE: String = "No longer available"
    public const val UNAVAILABLE: String = "Unavailable"
}
