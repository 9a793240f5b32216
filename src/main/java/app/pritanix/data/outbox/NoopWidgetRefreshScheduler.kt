/*
 * A WidgetRefreshScheduler whose refresh calls do nothing; OutboxSender's two-argument constructor
 * uses it.
 */
package app.pritanix.data.outbox

import app.pritanix.domain.widget.WidgetRefreshScheduler

internal object NoopWidgetRefreshScheduler : WidgetRefreshScheduler {
    override fun refreshAll() = Unit
    override fun refresh(conversationId: String) = Unit
}
