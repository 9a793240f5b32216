package app.pritanix.core.platform

import android.os.Build

/**
 * A readable name for this phone from its build properties, such as "Samsung SM-S918B": the
 * maker is left out when the model already starts with it. Null when the build names neither.
 */
fun androidDeviceName(): String? {
    val maker = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    val name = when {
        model.isEmpty() -> maker
        maker.isEmpty() || model.startsWith(maker, ignoreCase = true) -> model
        else -> "$maker $model"
    }
    return name.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercaseChar() }
}
