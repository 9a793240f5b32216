/*
 * Dagger factory for WidgetEntryViewModel, built from a widget content source, the note and
 * conversation repositories and a WidgetShownPicture. create only stores the four providers. get
 * resolves each of them and passes the results to newInstance, which constructs a new view model
 * on every call.
 */
package app.pritanix.feature.widget;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.widget.WidgetContentSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WidgetEntryViewModel_Factory implements Factory<WidgetEntryViewModel> {
  private final Provider<WidgetContentSource> contentProvider;

  private final Provider<NoteRepository> notesProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<WidgetShownPicture> widgetPictureProvider;

  private WidgetEntryViewModel_Factory(Provider<WidgetContentSource> contentProvider,
      Provider<NoteRepository> notesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<WidgetShownPicture> widgetPictureProvider) {
    this.contentProvider = contentProvider;
    this.notesProvider = notesProvider;
    this.conversationsProvider = conversationsProvider;
    this.widgetPictureProvider = widgetPictureProvider;
  }

  @Override
  public WidgetEntryViewModel get() {
    // Arguments follow the constructor's order: content, notes, conversations, picture. A provider
    // that fails does so here, before the view model exists.
    return newInstance(contentProvider.get(), notesProvider.get(), conversationsProvider.get(), widgetPictureProvider.get());
  }

  public static WidgetEntryViewModel_Factory create(
      Provider<WidgetContentSource> contentProvider, Provider<NoteRepository> notesProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<WidgetShownPicture> widgetPictureProvider) {
    return new WidgetEntryViewModel_Factory(contentProvider, notesProvider, conversationsProvider, widgetPictureProvider);
  }

  /**
   * Direct construction path that takes already resolved values and does no provider lookup.
   */
  public static WidgetEntryViewModel newInstance(WidgetContentSource content, NoteRepository notes,
      ConversationRepository conversations, WidgetShownPicture widgetPicture) {
    return new WidgetEntryViewModel(content, notes, conversations, widgetPicture);
  }
}
