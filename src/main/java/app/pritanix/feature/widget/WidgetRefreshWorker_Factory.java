/*
 * Builds WidgetRefreshWorker instances from two values known only when work runs, the Context and
 * the WorkerParameters, together with a content source and the conversation and note repositories
 * taken from providers. Unlike the other factories here, it implements no Factory interface, since
 * its get needs arguments. WidgetRefreshWorker_AssistedFactory_Impl calls get for every worker it
 * creates.
 */
package app.pritanix.feature.widget;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.widget.WidgetContentSource;

import dagger.internal.Provider;

public final class WidgetRefreshWorker_Factory {
  private final Provider<WidgetContentSource> contentProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<NoteRepository> notesProvider;

  private WidgetRefreshWorker_Factory(Provider<WidgetContentSource> contentProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider) {
    this.contentProvider = contentProvider;
    this.conversationsProvider = conversationsProvider;
    this.notesProvider = notesProvider;
  }

  public WidgetRefreshWorker get(Context context, WorkerParameters workerParams) {
    // The three injected dependencies are requested from their providers on every call. They are
    // placed after the two run-time arguments, matching the worker constructor's order.
    return newInstance(context, workerParams, contentProvider.get(), conversationsProvider.get(), notesProvider.get());
  }

  public static WidgetRefreshWorker_Factory create(Provider<WidgetContentSource> contentProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider) {
    return new WidgetRefreshWorker_Factory(contentProvider, conversationsProvider, notesProvider);
  }

  public static WidgetRefreshWorker newInstance(Context context, WorkerParameters workerParams,
      WidgetContentSource content, ConversationRepository conversations, NoteRepository notes) {
    return new WidgetRefreshWorker(context, workerParams, content, conversations, notes);
  }
}
