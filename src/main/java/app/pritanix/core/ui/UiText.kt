/*
 * UiText holds either raw text or a string or plural resource id with format arguments. Lookup
 * waits until resolve receives Resources, and any argument that is itself a UiText is resolved
 * recursively first.
 */
package app.pritanix.core.ui

import android.content.Context
import android.content.res.Resources

/** A localized string or raw text, resolved to a concrete [String] only at the UI edge. */
sealed interface UiText {
    data class Raw(val text: String) : UiText

    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText {
        /**
         * Vararg arguments are copied into a List so that data-class equality compares their
         * contents, not the array's identity.
         */
        constructor(id: Int, vararg args: Any) : this(id, args.toList())
    }

    /**
     * Arguments default to the count itself, so Plural(id, 3) fills the format with 3.
     */
    data class Plural(val id: Int, val count: Int, val args: List<Any> = listOf(count)) : UiText

    fun resolve(context: Context): String = resolve(context.resources)
    fun resolve(resources: Resources): String = when (this) {
        is Raw -> text
        is Res -> resources.getString(id, *args.map { it.resolved(resources) }.toTypedArray())
        is Plural -> resources.getQuantityString(id, count, *args.map { it.resolved(resources) }.toTypedArray())
    }
}
