/*
 * Supplies OutboxSender instances to Dagger by gathering four dependencies: a PendingRevisionDao,
 * a NoteRepository, a WidgetRefreshScheduler and a NoteUpdateBus. create only stores the four
 * providers. Each get call then resolves all four and passes them on to newInstance, which calls
 * the constructor. Nothing is resolved until get runs, so dependencies with costly setup are not
 * built when the factory is made.
 */
package app.pritanix.data.outbox;

import app.pritanix.data.local.dao.PendingRevisionDao;
import app.pritanix.domain.note.NoteRepository;
import app.pritanix.domain.push.NoteUpdateBus;
import app.pritanix.domain.widget.WidgetRefreshScheduler;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OutboxSender_Factory implements Factory<OutboxSender> {
  /**
   * The providers are kept in the same order as the OutboxSender constructor's parameters.
   */
  private final Provider<PendingRevisionDao> daoProvider;

  private final Provider<NoteRepository> notesProvider;

  private final Provider<WidgetRefreshScheduler> widgetsProvider;

  private final Provider<NoteUpdateBus> updatesProvider;

  private OutboxSender_Factory(Provider<PendingRevisionDao> daoProvider,
      Provider<NoteRepository> notesProvider, Provider<WidgetRefreshScheduler> widgetsProvider,
      Provider<NoteUpdateBus> updatesProvider) {
    this.daoProvider = daoProvider;
    this.notesProvider = notesProvider;
    this.widgetsProvider = widgetsProvider;
    this.updatesProvider = updatesProvider;
  }

  @Override
  public OutboxSender get() {
    // All four providers are resolved on every call, in constructor parameter order: dao, notes,
    // widgets, updates.
    return newInstance(daoProvider.get(), notesProvider.get(), widgetsProvider.get(), updatesProvider.get());
  }

  public static OutboxSender_Factory create(Provider<PendingRevisionDao> daoProvider,
      Provider<NoteRepository> notesProvider, Provider<WidgetRefreshScheduler> widgetsProvider,
      Provider<NoteUpdateBus> updatesProvider) {
    return new OutboxSender_Factory(daoProvider, notesProvider, widgetsProvider, updatesProvider);
  }

  /**
   * Direct construction for callers that already hold all four dependencies, with no providers
   * involved.
   */
  public static OutboxSender newInstance(PendingRevisionDao dao, NoteRepository notes,
      WidgetRefreshScheduler widgets, NoteUpdateBus updates) {
    return new OutboxSender(dao, notes, widgets, updates);
  }
}
