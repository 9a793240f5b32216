/*
 * Dagger factory for WorkManagerWidgetRefreshScheduler. The scheduler takes a WorkManager and a
 * Context directly, plus a content source and the conversation and note repositories wrapped as
 * Lazy. create stores five providers, and each get builds a new scheduler. WorkManager and Context
 * are resolved at once, while the other three are deferred.
 */
package app.pritanix.feature.widget;

import android.content.Context;

import androidx.work.WorkManager;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.widget.WidgetContentSource;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerWidgetRefreshScheduler_Factory implements Factory<WorkManagerWidgetRefreshScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<WidgetContentSource> contentProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<NoteRepository> notesProvider;

  private WorkManagerWidgetRefreshScheduler_Factory(Provider<WorkManager> workManagerProvider,
      Provider<Context> contextProvider, Provider<WidgetContentSource> contentProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider) {
    this.workManagerProvider = workManagerProvider;
    this.contextProvider = contextProvider;
    this.contentProvider = contentProvider;
    this.conversationsProvider = conversationsProvider;
    this.notesProvider = notesProvider;
  }

  @Override
  public WorkManagerWidgetRefreshScheduler get() {
    // DoubleCheck.lazy wraps each of the last three providers, so creating a scheduler does not
    // request the content source or the repositories. Each one is fetched on the first Lazy.get,
    // and that value is then kept by its Lazy for later calls.
    return newInstance(workManagerProvider.get(), contextProvider.get(), DoubleCheck.lazy(contentProvider), DoubleCheck.lazy(conversationsProvider), DoubleCheck.lazy(notesProvider));
  }

  public static WorkManagerWidgetRefreshScheduler_Factory create(
      Provider<WorkManager> workManagerProvider, Provider<Context> contextProvider,
      Provider<WidgetContentSource> contentProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider) {
    return new WorkManagerWidgetRefreshScheduler_Factory(workManagerProvider, contextProvider, contentProvider, conversationsProvider, notesProvider);
  }

  /**
   * Takes the three deferred dependencies as Lazy handles, in the constructor's argument order,
   * without resolving them.
   */
  public static WorkManagerWidgetRefreshScheduler newInstance(WorkManager workManager,
      Context context, Lazy<WidgetContentSource> content,
      Lazy<ConversationRepository> conversations, Lazy<NoteRepository> notes) {
    return new WorkManagerWidgetRefreshScheduler(workManager, context, content, conversations, notes);
  }
}
