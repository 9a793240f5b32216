/*
 * Builds CanvasViewModel objects for Dagger from fourteen dependencies: drawing drafts and
 * previews, identity, photos, notes, the outbox, a live canvas session, media, stickers,
 * conversations, two update buses, a new-note poster and live notes. create stores one provider
 * per dependency, and get() resolves all fourteen in a fixed order and passes them to newInstance,
 * which calls the constructor directly. The factory keeps no built instance, so each get() yields
 * a fresh view model.
 */
package app.pritanix.feature.canvas;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.drawing.DraftPreviewRepository;
import app.pritanix.domain.drawing.DrawingDraftRepository;
import app.pritanix.domain.drawing.StickerRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.live.LiveCanvasSession;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.note.LiveNotes;
import app.pritanix.domain.note.NewNotePoster;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.outbox.OutboxRepository;
import app.pritanix.domain.photo.PhotoRepository;
import app.pritanix.domain.push.NoteUpdateBus;
import app.pritanix.domain.social.SocialUpdateBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CanvasViewModel_Factory implements Factory<CanvasViewModel> {
  /**
   * Each provider field feeds exactly one constructor argument, and the fields are declared in the
   * same order as CanvasViewModel's constructor parameters.
   */
  private final Provider<DrawingDraftRepository> draftRepositoryProvider;

  private final Provider<IdentityRepository> identityRepositoryProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<NoteRepository> noteRepositoryProvider;

  private final Provider<OutboxRepository> outboxProvider;

  private final Provider<LiveCanvasSession> liveProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<StickerRepository> stickersProvider;

  private final Provider<NoteUpdateBus> noteUpdatesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<SocialUpdateBus> socialUpdatesProvider;

  private final Provider<DraftPreviewRepository> previewsProvider;

  private final Provider<NewNotePoster> newNotesProvider;

  private final Provider<LiveNotes> liveNotesProvider;

  /**
   * Private so that factories come only from create; the body copies the fourteen providers into
   * their fields and does nothing else.
   */
  private CanvasViewModel_Factory(Provider<DrawingDraftRepository> draftRepositoryProvider,
      Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<NoteRepository> noteRepositoryProvider,
      Provider<OutboxRepository> outboxProvider, Provider<LiveCanvasSession> liveProvider,
      Provider<MediaRepository> mediaProvider, Provider<StickerRepository> stickersProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider,
      Provider<DraftPreviewRepository> previewsProvider,
      Provider<NewNotePoster> newNotesProvider, Provider<LiveNotes> liveNotesProvider) {
    this.draftRepositoryProvider = draftRepositoryProvider;
    this.identityRepositoryProvider = identityRepositoryProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.noteRepositoryProvider = noteRepositoryProvider;
    this.outboxProvider = outboxProvider;
    this.liveProvider = liveProvider;
    this.mediaProvider = mediaProvider;
    this.stickersProvider = stickersProvider;
    this.noteUpdatesProvider = noteUpdatesProvider;
    this.conversationsProvider = conversationsProvider;
    this.socialUpdatesProvider = socialUpdatesProvider;
    this.previewsProvider = previewsProvider;
    this.newNotesProvider = newNotesProvider;
    this.liveNotesProvider = liveNotesProvider;
  }

  @Override
  public CanvasViewModel get() {
    // Every provider is read on each call, left to right from draftRepositoryProvider to
    // liveNotesProvider. If one of them throws, the later ones are not read and no view model is
    // built. Adding or removing a dependency means changing the fields, the constructor, create,
    // newInstance and this line together, keeping the same order throughout.
    return newInstance(draftRepositoryProvider.get(), identityRepositoryProvider.get(), photoRepositoryProvider.get(), noteRepositoryProvider.get(), outboxProvider.get(), liveProvider.get(), mediaProvider.get(), stickersProvider.get(), noteUpdatesProvider.get(), conversationsProvider.get(), socialUpdatesProvider.get(), previewsProvider.get(), newNotesProvider.get(), liveNotesProvider.get());
  }

  /**
   * Returns a new factory on every call. The factory holds nothing but the providers, so two
   * factories made from the same providers behave the same.
   */
  public static CanvasViewModel_Factory create(
      Provider<DrawingDraftRepository> draftRepositoryProvider,
      Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<NoteRepository> noteRepositoryProvider,
      Provider<OutboxRepository> outboxProvider, Provider<LiveCanvasSession> liveProvider,
      Provider<MediaRepository> mediaProvider, Provider<StickerRepository> stickersProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<SocialUpdateBus> socialUpdatesProvider,
      Provider<DraftPreviewRepository> previewsProvider,
      Provider<NewNotePoster> newNotesProvider, Provider<LiveNotes> liveNotesProvider) {
    return new CanvasViewModel_Factory(draftRepositoryProvider, identityRepositoryProvider, photoRepositoryProvider, noteRepositoryProvider, outboxProvider, liveProvider, mediaProvider, stickersProvider, noteUpdatesProvider, conversationsProvider, socialUpdatesProvider, previewsProvider, newNotesProvider, liveNotesProvider);
  }

  /**
   * Direct constructor call with dependencies that are already resolved, which lets callers or
   * tests build a CanvasViewModel without any providers.
   */
  public static CanvasViewModel newInstance(DrawingDraftRepository draftRepository,
      IdentityRepository identityRepository, PhotoRepository photoRepository,
      NoteRepository noteRepository, OutboxRepository outbox, LiveCanvasSession live,
      MediaRepository media, StickerRepository stickers, NoteUpdateBus noteUpdates,
      ConversationRepository conversations, SocialUpdateBus socialUpdates,
      DraftPreviewRepository previews, NewNotePoster newNotes, LiveNotes liveNotes) {
    return new CanvasViewModel(draftRepository, identityRepository, photoRepository, noteRepository, outbox, live, media, stickers, noteUpdates, conversations, socialUpdates, previews, newNotes, liveNotes);
  }
}
