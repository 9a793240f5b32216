/*
 * Supplies one LiveInviteInbox, built with its no-argument constructor, shared by all injectors in
 * its component.
 */
package app.pritanix.data.di

import app.pritanix.domain.live.LiveInviteInbox
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object LiveInviteModule {

    @Provides
    @Singleton
    fun provideLiveInviteInbox(): LiveInviteInbox = LiveInviteInbox()
}
