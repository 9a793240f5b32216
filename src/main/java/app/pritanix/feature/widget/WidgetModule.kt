/*
 * Dagger module that binds the widget refresh scheduler to its WorkManager implementation and the
 * shown-picture lookup to its Glance implementation.
 */
package app.pritanix.feature.widget

import app.pritanix.domain.widget.WidgetRefreshScheduler
import dagger.Binds
import dagger.Module

@Module
abstract class WidgetModule {
    @Binds abstract fun bindWidgetRefreshScheduler(
        impl: WorkManagerWidgetRefreshScheduler,
    ): WidgetRefreshScheduler

    @Binds abstract fun bindWidgetShownPicture(
        impl: GlanceWidgetShownPicture,
    ): WidgetShownPicture
}
