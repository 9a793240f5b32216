package app.pritanix.settings

import app.pritanix.domain.stylus.SPenEjectAction
import app.pritanix.feature.canvas.stylus.StylusViewModel

/** Eject-action picker setter bound to [viewModel]. */
private fun EjectActionSetter(viewModel: StylusViewModel): (SPenEjectAction) -> Unit = viewModel::setEjectAction
