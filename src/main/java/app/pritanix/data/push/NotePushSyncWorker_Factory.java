/*
 * Builds NotePushSyncWorker instances by combining values supplied per run with dependencies taken
 * from providers. get takes the Context and WorkerParameters, then asks each provider for a
 * NoteRepository and a WidgetRefreshScheduler. It passes all four to newInstance, which calls the
 * worker constructor. The constructor is private, so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.widget.WidgetRefreshScheduler;

import dagger.internal.Provider;

public final class NotePushSyncWorker_Factory {
  private final Provider<NoteRepository> notesProvider;

  private final Provider<WidgetRefreshScheduler> widgetsProvider;

  private NotePushSyncWorker_Factory(Provider<NoteRepository> notesProvider,
      Provider<WidgetRefreshScheduler> widgetsProvider) {
    this.notesProvider = notesProvider;
    this.widgetsProvider = widgetsProvider;
  }

  /**
   * Both providers are queried on every call, in argument order: notes first, then widgets.
   */
  public NotePushSyncWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, notesProvider.get(), widgetsProvider.get());
  }

  public static NotePushSyncWorker_Factory create(Provider<NoteRepository> notesProvider,
      Provider<WidgetRefreshScheduler> widgetsProvider) {
    return new NotePushSyncWorker_Factory(notesProvider, widgetsProvider);
  }

  public static NotePushSyncWorker newInstance(Context context, WorkerParameters workerParams,
      NoteRepository notes, WidgetRefreshScheduler widgets) {
    return new NotePushSyncWorker(context, workerParams, notes, widgets);
  }
}
