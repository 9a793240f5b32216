/*
 * Builds SPenAutoSendViewModel objects from one SPenSignals provider. create wraps the provider,
 * and each get() reads it and hands the value to newInstance, which calls the constructor
 * directly.
 */
package app.pritanix.feature.canvas;

import app.pritanix.domain.stylus.SPenSignals;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SPenAutoSendViewModel_Factory implements Factory<SPenAutoSendViewModel> {
  private final Provider<SPenSignals> signalsProvider;

  private SPenAutoSendViewModel_Factory(Provider<SPenSignals> signalsProvider) {
    this.signalsProvider = signalsProvider;
  }

  @Override
  public SPenAutoSendViewModel get() {
    // A new view model on every call; the SPenSignals instance is shared only if its provider is
    // scoped.
    return newInstance(signalsProvider.get());
  }

  public static SPenAutoSendViewModel_Factory create(Provider<SPenSignals> signalsProvider) {
    return new SPenAutoSendViewModel_Factory(signalsProvider);
  }

  public static SPenAutoSendViewModel newInstance(SPenSignals signals) {
    return new SPenAutoSendViewModel(signals);
  }
}
