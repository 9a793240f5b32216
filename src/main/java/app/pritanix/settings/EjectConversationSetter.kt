package app.pritanix.settings

import app.pritanix.feature.canvas.stylus.StylusViewModel

/** Pinned-eject-conversation picker setter bound to [viewModel]. */
private fun EjectConversationSetter(viewModel: StylusViewModel): (String?) -> Unit = viewModel::setEjectConversation
