/*
 * Dagger module that hands out LiveCanvasSessionAdapter wherever a LiveCanvasSession is injected.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.LiveCanvasSession
import dagger.Binds
import dagger.Module

@Module
abstract class LiveCanvasModule {
  @Binds
  abstract fun session(adapter: LiveCanvasSessionAdapter): LiveCanvasSession
}
