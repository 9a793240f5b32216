/*
 * Fills four NibiApplication fields from providers. injectMembers resolves the worker factory and
 * the SPenLifecycle right away. It wraps the outbox and profile-refresh schedulers in
 * DoubleCheck.lazy, so each is created only when the application first calls get on it and that
 * Lazy then reuses it. The public static setters do the actual assignments and can be called by
 * other wiring.
 */
package app.pritanix;

import androidx.hilt.work.HiltWorkerFactory;

import app.pritanix.data.outbox.OutboxScheduler;
import app.pritanix.data.push.ProfileRefreshScheduler;
import app.pritanix.spen.SPenLifecycle;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

public final class NibiApplication_MembersInjector implements MembersInjector<NibiApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<OutboxScheduler> outboxSchedulerProvider;

  private final Provider<ProfileRefreshScheduler> profileRefreshProvider;

  private final Provider<SPenLifecycle> sPenProvider;

  private NibiApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<OutboxScheduler> outboxSchedulerProvider,
      Provider<ProfileRefreshScheduler> profileRefreshProvider,
      Provider<SPenLifecycle> sPenProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.outboxSchedulerProvider = outboxSchedulerProvider;
    this.profileRefreshProvider = profileRefreshProvider;
    this.sPenProvider = sPenProvider;
  }

  @Override
  public void injectMembers(NibiApplication instance) {
    // Resolved at injection time, unlike the two schedulers below, so building the worker factory
    // is never deferred.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    // DoubleCheck.lazy memoizes behind double-checked locking, so the provider runs at most once
    // even if several threads call get.
    injectOutboxScheduler(instance, DoubleCheck.lazy(outboxSchedulerProvider));
    injectProfileRefresh(instance, DoubleCheck.lazy(profileRefreshProvider));
    injectSPen(instance, sPenProvider.get());
  }

  public static MembersInjector<NibiApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<OutboxScheduler> outboxSchedulerProvider,
      Provider<ProfileRefreshScheduler> profileRefreshProvider,
      Provider<SPenLifecycle> sPenProvider) {
    return new NibiApplication_MembersInjector(workerFactoryProvider, outboxSchedulerProvider, profileRefreshProvider, sPenProvider);
  }

  public static void injectWorkerFactory(NibiApplication instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectOutboxScheduler(NibiApplication instance,
      Lazy<OutboxScheduler> outboxScheduler) {
    instance.outboxScheduler = outboxScheduler;
  }

  public static void injectProfileRefresh(NibiApplication instance,
      Lazy<ProfileRefreshScheduler> profileRefresh) {
    instance.profileRefresh = profileRefresh;
  }

  public static void injectSPen(NibiApplication instance, SPenLifecycle sPen) {
    instance.sPen = sPen;
  }
}
