/*
 * Supplies SPenSignals by resolving an SPenLifecycle from its provider and passing it to
 * SPenModule.INSTANCE.signals. Signals therefore depend on the SPenLifecycle binding. If the
 * module returns null, checkNotNullFromProvides throws rather than handing null back to Dagger.
 */
package app.pritanix.spen;

import app.pritanix.domain.stylus.SPenSignals;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class SPenModule_SignalsFactory implements Factory<SPenSignals> {
  private final Provider<SPenLifecycle> lifecycleProvider;

  private SPenModule_SignalsFactory(Provider<SPenLifecycle> lifecycleProvider) {
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public SPenSignals get() {
    return signals(lifecycleProvider.get());
  }

  public static SPenModule_SignalsFactory create(Provider<SPenLifecycle> lifecycleProvider) {
    return new SPenModule_SignalsFactory(lifecycleProvider);
  }

  public static SPenSignals signals(SPenLifecycle lifecycle) {
    return Preconditions.checkNotNullFromProvides(SPenModule.INSTANCE.signals(lifecycle));
  }
}
