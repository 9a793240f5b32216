/*
 * Builds ConversationViewModel for Dagger from thirteen providers spanning notes, identity, note
 * updates, list freshness, widget refresh, conversations, outbox, drawing drafts and their
 * previews, photos, new-note posting, media and live notes. create captures the providers without
 * resolving them. Each get resolves every provider once, in constructor order, and passes the
 * results to newInstance. newInstance calls the constructor directly and can also be used on its
 * own with resolved dependencies.
 */
package app.pritanix.feature.conversations;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.drawing.DraftPreviewRepository;
import app.pritanix.domain.drawing.DrawingDraftRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.note.LiveNotes;
import app.pritanix.domain.note.NewNotePoster;
import app.pritanix.domain.note.NoteListFreshness;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.outbox.OutboxRepository;
import app.pritanix.domain.photo.PhotoRepository;
import app.pritanix.domain.push.NoteUpdateBus;
import app.pritanix.domain.widget.WidgetRefreshScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConversationViewModel_Factory implements Factory<ConversationViewModel> {
  /**
   * Each field keeps a provider rather than a value, so nothing is resolved when the factory is
   * made; resolution waits for every get call.
   */
  private final Provider<NoteRepository> notesProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<NoteUpdateBus> noteUpdatesProvider;

  private final Provider<NoteListFreshness> freshnessProvider;

  private final Provider<WidgetRefreshScheduler> widgetsProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<OutboxRepository> outboxProvider;

  private final Provider<DrawingDraftRepository> draftsProvider;

  private final Provider<DraftPreviewRepository> draftPreviewsProvider;

  private final Provider<PhotoRepository> photosProvider;

  private final Provider<NewNotePoster> newNotesProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<LiveNotes> liveNotesProvider;

  /**
   * Private; create is the only way in, and it passes all thirteen providers through unchanged and
   * in the same order.
   */
  private ConversationViewModel_Factory(Provider<NoteRepository> notesProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<NoteListFreshness> freshnessProvider,
      Provider<WidgetRefreshScheduler> widgetsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<OutboxRepository> outboxProvider,
      Provider<DrawingDraftRepository> draftsProvider,
      Provider<DraftPreviewRepository> draftPreviewsProvider,
      Provider<PhotoRepository> photosProvider, Provider<NewNotePoster> newNotesProvider,
      Provider<MediaRepository> mediaProvider, Provider<LiveNotes> liveNotesProvider) {
    // These are plain stores with no null checks, so a null provider fails only later, when get
    // calls it.
    this.notesProvider = notesProvider;
    this.identityProvider = identityProvider;
    this.noteUpdatesProvider = noteUpdatesProvider;
    this.freshnessProvider = freshnessProvider;
    this.widgetsProvider = widgetsProvider;
    this.conversationsProvider = conversationsProvider;
    this.outboxProvider = outboxProvider;
    this.draftsProvider = draftsProvider;
    this.draftPreviewsProvider = draftPreviewsProvider;
    this.photosProvider = photosProvider;
    this.newNotesProvider = newNotesProvider;
    this.mediaProvider = mediaProvider;
    this.liveNotesProvider = liveNotesProvider;
  }

  @Override
  public ConversationViewModel get() {
    // All thirteen providers are read on every call, so one get may trigger construction of
    // several dependencies, and the view model returned is new each time because newInstance
    // always calls its constructor.
    return newInstance(notesProvider.get(), identityProvider.get(), noteUpdatesProvider.get(), freshnessProvider.get(), widgetsProvider.get(), conversationsProvider.get(), outboxProvider.get(), draftsProvider.get(), draftPreviewsProvider.get(), photosProvider.get(), newNotesProvider.get(), mediaProvider.get(), liveNotesProvider.get());
  }

  /**
   * Takes providers in the same order as newInstance's parameters; keeping the orders aligned is
   * what lets get pass values by position.
   */
  public static ConversationViewModel_Factory create(Provider<NoteRepository> notesProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<NoteUpdateBus> noteUpdatesProvider,
      Provider<NoteListFreshness> freshnessProvider,
      Provider<WidgetRefreshScheduler> widgetsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<OutboxRepository> outboxProvider,
      Provider<DrawingDraftRepository> draftsProvider,
      Provider<DraftPreviewRepository> draftPreviewsProvider,
      Provider<PhotoRepository> photosProvider, Provider<NewNotePoster> newNotesProvider,
      Provider<MediaRepository> mediaProvider, Provider<LiveNotes> liveNotesProvider) {
    return new ConversationViewModel_Factory(notesProvider, identityProvider, noteUpdatesProvider, freshnessProvider, widgetsProvider, conversationsProvider, outboxProvider, draftsProvider, draftPreviewsProvider, photosProvider, newNotesProvider, mediaProvider, liveNotesProvider);
  }

  /**
   * Parameter order must match the ConversationViewModel constructor, and get supplies its
   * resolved values in exactly this order.
   */
  public static ConversationViewModel newInstance(NoteRepository notes,
      IdentityRepository identity, NoteUpdateBus noteUpdates, NoteListFreshness freshness,
      WidgetRefreshScheduler widgets, ConversationRepository conversations, OutboxRepository outbox,
      DrawingDraftRepository drafts, DraftPreviewRepository draftPreviews, PhotoRepository photos,
      NewNotePoster newNotes, MediaRepository media, LiveNotes liveNotes) {
    // Builds directly with no caching, so callers outside Dagger get a fresh view model on each
    // call.
    return new ConversationViewModel(notes, identity, noteUpdates, freshness, widgets, conversations, outbox, drafts, draftPreviews, photos, newNotes, media, liveNotes);
  }
}
