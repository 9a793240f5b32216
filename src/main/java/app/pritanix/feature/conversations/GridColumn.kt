package app.pritanix.feature.conversations

internal enum class GridColumn { LEFT, RIGHT }
