package app.pritanix.settings

import app.pritanix.feature.canvas.stylus.StylusViewModel

/** Hover-preview preference setter bound to [viewModel]. */
private fun HoverPreviewSetter(viewModel: StylusViewModel): (Boolean) -> Unit = viewModel::setHoverPreview
