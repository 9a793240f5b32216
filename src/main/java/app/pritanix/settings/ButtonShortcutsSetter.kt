package app.pritanix.settings

import app.pritanix.feature.canvas.stylus.StylusViewModel

/** Button-shortcuts switch setter bound to [viewModel]. */
private fun ButtonShortcutsSetter(viewModel: StylusViewModel): (Boolean) -> Unit = viewModel::setButtonShortcuts
