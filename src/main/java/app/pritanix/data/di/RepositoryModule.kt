/*
 * Maps each interface the app injects to the class that implements it, so consumers depend on the
 * interface while Dagger builds the implementation. A @Binds method adds no runtime code. Dagger
 * delegates to however the implementation class is itself provided, and checks at compile time
 * that the class is injectable and a subtype of the return type. Methods marked @Singleton cache
 * one instance per component for that interface, and the rest add no scope of their own. The bound
 * interfaces come from both domain and data packages.
 */
package app.pritanix.data.di

import app.pritanix.data.identity.KeystorePeerSigner
import app.pritanix.data.identity.LocalDataWiper
import app.pritanix.data.live.AndroidNetworkChanges
import app.pritanix.data.live.InMemoryLiveInviteAnswerBus
import app.pritanix.data.live.InMemorySignalNudgeBus
import app.pritanix.data.note.InMemoryNoteListFreshness
import app.pritanix.data.note.LiveNotesImpl
import app.pritanix.data.outbox.OutboxScheduler
import app.pritanix.data.outbox.WorkManagerOutboxScheduler
import app.pritanix.data.preferences.HomeLayoutStore
import app.pritanix.data.preferences.MutedConversationsStore
import app.pritanix.data.preferences.SavedColoursStore
import app.pritanix.data.preferences.StylusPreferencesStore
import app.pritanix.data.push.FirebasePushTokenReset
import app.pritanix.data.push.GroupAccessRevokedScheduler
import app.pritanix.data.push.InMemoryNoteUpdateBus
import app.pritanix.data.push.InMemorySocialUpdateBus
import app.pritanix.data.push.LiveInviteNotifications
import app.pritanix.data.push.LiveInviteSurface
import app.pritanix.data.push.NotePushSyncScheduler
import app.pritanix.data.push.ProcessAppForeground
import app.pritanix.data.push.ProfileRefreshScheduler
import app.pritanix.data.push.PushTokenScheduler
import app.pritanix.data.push.WorkManagerGroupAccessRevokedScheduler
import app.pritanix.data.push.WorkManagerNotePushSyncScheduler
import app.pritanix.data.push.WorkManagerProfileRefreshScheduler
import app.pritanix.data.push.WorkManagerPushTokenScheduler
import app.pritanix.data.repository.AttentionRepositoryImpl
import app.pritanix.data.repository.ConversationRepositoryImpl
import app.pritanix.data.repository.DraftPreviewRepositoryImpl
import app.pritanix.data.repository.DrawingDraftRepositoryImpl
import app.pritanix.data.repository.FriendRepositoryImpl
import app.pritanix.data.repository.GoneDirectChats
import app.pritanix.data.repository.GroupRepositoryImpl
import app.pritanix.data.repository.HealthRepositoryImpl
import app.pritanix.data.repository.IdentityRepositoryImpl
import app.pritanix.data.repository.InvitationRepositoryImpl
import app.pritanix.data.repository.LiveInviteRepositoryImpl
import app.pritanix.data.repository.LiveSignalingRepositoryImpl
import app.pritanix.data.repository.LocalConversationRemoval
import app.pritanix.data.repository.LocalStorageRepositoryImpl
import app.pritanix.data.repository.MediaRepositoryImpl
import app.pritanix.data.repository.NewNotePosterImpl
import app.pritanix.data.repository.NoteRepositoryImpl
import app.pritanix.data.repository.OutboxRepositoryImpl
import app.pritanix.data.repository.PartnerRepositoryImpl
import app.pritanix.data.repository.PhotoRepositoryImpl
import app.pritanix.data.repository.PushTokenRepositoryImpl
import app.pritanix.data.repository.PushTokenReset
import app.pritanix.data.repository.StickerRepositoryImpl
import app.pritanix.data.repository.WidgetContentSourceImpl
import app.pritanix.data.update.ReleaseRepositoryImpl
import app.pritanix.domain.attention.AttentionRepository
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.SavedColours
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.StylusPreferences
import app.pritanix.domain.friend.FriendRepository
import app.pritanix.domain.group.GroupRepository
import app.pritanix.domain.health.HealthRepository
import app.pritanix.domain.home.HomeLayoutPreferences
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.LocalDataReset
import app.pritanix.domain.invitation.InvitationRepository
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.NetworkChanges
import app.pritanix.domain.live.PeerSigner
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.NoteListFreshness
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.notification.MutedConversations
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.partner.PartnerRepository
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.AppForeground
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.push.PushTokenRepository
import app.pritanix.domain.social.SocialUpdateBus
import app.pritanix.domain.storage.LocalStorageRepository
import app.pritanix.domain.update.ReleaseRepository
import app.pritanix.domain.widget.WidgetContentSource
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindIdentityRepository(impl: IdentityRepositoryImpl): IdentityRepository

    @Binds
    @Singleton
    abstract fun bindConversationRepository(impl: ConversationRepositoryImpl): ConversationRepository

    /**
     * Unscoped, so each injection of GoneDirectChats resolves LocalConversationRemoval anew, which
     * yields a new object unless that class carries its own scope.
     */
    @Binds
    abstract fun bindGoneDirectChats(impl: LocalConversationRemoval): GoneDirectChats

    @Binds
    @Singleton
    abstract fun bindNoteRepository(impl: NoteRepositoryImpl): NoteRepository

    @Binds
    @Singleton
    abstract fun bindOutboxRepository(impl: OutboxRepositoryImpl): OutboxRepository

    /**
     * OutboxScheduler lives in the data layer, not the domain, but it is bound the same way.
     */
    @Binds
    @Singleton
    abstract fun bindOutboxScheduler(impl: WorkManagerOutboxScheduler): OutboxScheduler

    @Binds
    @Singleton
    abstract fun bindNetworkChanges(impl: AndroidNetworkChanges): NetworkChanges

    /**
     * The singleton scope on this binding and the bus bindings below means a publisher and a
     * subscriber that both inject the interface hold the same object. If it were dropped and the
     * implementation class were unscoped, each would get its own instance, and state kept in one
     * would not be seen through the other.
     */
    @Binds
    @Singleton
    abstract fun bindSignalNudgeBus(impl: InMemorySignalNudgeBus): SignalNudgeBus

    @Binds
    @Singleton
    abstract fun bindNoteUpdateBus(impl: InMemoryNoteUpdateBus): NoteUpdateBus

    @Binds
    @Singleton
    abstract fun bindSocialUpdateBus(impl: InMemorySocialUpdateBus): SocialUpdateBus

    @Binds
    @Singleton
    abstract fun bindAppForeground(impl: ProcessAppForeground): AppForeground

    /**
     * This scheduler binding and the next two are singletons, so all their callers go through one
     * scheduler object each.
     */
    @Binds
    @Singleton
    abstract fun bindNotePushSyncScheduler(impl: WorkManagerNotePushSyncScheduler): NotePushSyncScheduler

    @Binds
    @Singleton
    abstract fun bindProfileRefreshScheduler(impl: WorkManagerProfileRefreshScheduler): ProfileRefreshScheduler

    @Binds
    @Singleton
    abstract fun bindGroupAccessRevokedScheduler(impl: WorkManagerGroupAccessRevokedScheduler): GroupAccessRevokedScheduler

    @Binds
    @Singleton
    abstract fun bindNewNotePoster(impl: NewNotePosterImpl): NewNotePoster

    @Binds
    @Singleton
    abstract fun bindPeerSigner(impl: KeystorePeerSigner): PeerSigner

    @Binds
    @Singleton
    abstract fun bindLiveSignalingRepository(impl: LiveSignalingRepositoryImpl): LiveSignalingRepository

    @Binds
    @Singleton
    abstract fun bindLiveInviteRepository(impl: LiveInviteRepositoryImpl): LiveInviteRepository

    @Binds
    @Singleton
    abstract fun bindLiveInviteAnswerBus(impl: InMemoryLiveInviteAnswerBus): LiveInviteAnswerBus

    /**
     * Unlike the other scheduler bindings, this one is unscoped, so PushTokenScheduler injections
     * do not share an instance unless WorkManagerPushTokenScheduler is scoped itself.
     */
    @Binds
    abstract fun bindPushTokenScheduler(impl: WorkManagerPushTokenScheduler): PushTokenScheduler

    @Binds
    @Singleton
    abstract fun bindPushTokenRepository(impl: PushTokenRepositoryImpl): PushTokenRepository

    /**
     * PushTokenReset is a data-layer interface, bound here like the domain ones.
     */
    @Binds
    @Singleton
    abstract fun bindPushTokenReset(impl: FirebasePushTokenReset): PushTokenReset

    @Binds
    @Singleton
    abstract fun bindLiveNotes(impl: LiveNotesImpl): LiveNotes

    /**
     * Scoped like the buses, so every holder of NoteListFreshness sees the same instance and any
     * state in it.
     */
    @Binds
    @Singleton
    abstract fun bindNoteListFreshness(impl: InMemoryNoteListFreshness): NoteListFreshness

    @Binds
    @Singleton
    abstract fun bindFriendRepository(impl: FriendRepositoryImpl): FriendRepository

    /**
     * PartnerRepository, AttentionRepository, WidgetContentSource and the four preference-store
     * bindings below are unscoped. Each injection resolves the implementation class again, so any
     * shared state must come from that class's own scope.
     */
    @Binds
    abstract fun bindPartnerRepository(impl: PartnerRepositoryImpl): PartnerRepository

    @Binds
    @Singleton
    abstract fun bindInvitationRepository(impl: InvitationRepositoryImpl): InvitationRepository

    @Binds
    @Singleton
    abstract fun bindLiveInviteSurface(impl: LiveInviteNotifications): LiveInviteSurface

    @Binds
    abstract fun bindAttentionRepository(impl: AttentionRepositoryImpl): AttentionRepository

    @Binds
    @Singleton
    abstract fun bindStickerRepository(impl: StickerRepositoryImpl): StickerRepository

    @Binds
    abstract fun bindWidgetContentSource(impl: WidgetContentSourceImpl): WidgetContentSource

    @Binds
    @Singleton
    abstract fun bindDraftPreviewRepository(impl: DraftPreviewRepositoryImpl): DraftPreviewRepository

    @Binds
    @Singleton
    abstract fun bindHealthRepository(impl: HealthRepositoryImpl): HealthRepository

    /**
     * HomeLayoutStore, MutedConversationsStore, SavedColoursStore and StylusPreferencesStore reach
     * consumers through their interfaces here. Injecting the interface keeps callers on this
     * binding.
     */
    @Binds
    abstract fun bindHomeLayout(impl: HomeLayoutStore): HomeLayoutPreferences

    @Binds
    abstract fun bindMutedConversations(impl: MutedConversationsStore): MutedConversations

    @Binds
    abstract fun bindSavedColours(impl: SavedColoursStore): SavedColours

    /**
     * DrawingDraftRepository is scoped, although the preference bindings on either side of it are
     * not.
     */
    @Binds
    @Singleton
    abstract fun bindDrawingDraftRepository(impl: DrawingDraftRepositoryImpl): DrawingDraftRepository

    @Binds
    abstract fun bindStylusPreferences(impl: StylusPreferencesStore): StylusPreferences

    @Binds
    @Singleton
    abstract fun bindReleaseRepository(impl: ReleaseRepositoryImpl): ReleaseRepository

    @Binds
    @Singleton
    abstract fun bindMediaRepository(impl: MediaRepositoryImpl): MediaRepository

    @Binds
    @Singleton
    abstract fun bindPhotoRepository(impl: PhotoRepositoryImpl): PhotoRepository

    @Binds
    @Singleton
    abstract fun bindLocalStorageRepository(impl: LocalStorageRepositoryImpl): LocalStorageRepository

    /**
     * LocalDataReset resolves to one shared LocalDataWiper for all its injectors.
     */
    @Binds
    @Singleton
    abstract fun bindLocalDataReset(impl: LocalDataWiper): LocalDataReset

    @Binds
    @Singleton
    abstract fun bindGroupRepository(impl: GroupRepositoryImpl): GroupRepository
}
