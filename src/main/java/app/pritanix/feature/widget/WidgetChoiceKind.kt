package app.pritanix.feature.widget

import app.pritanix.core.R

/** Kind of a widget choice; [label] is the string resource id of its display name. */
enum class WidgetChoiceKind(val label: Int) {
    /**
     * Declaration order fixes each entry's ordinal and the order of entries.
     */
    PARTNER(R.string.widget_kind_partner),

    FRIEND(R.string.widget_kind_friend),

    GROUP(R.string.widget_kind_group),
}
