/*
 * Stateless factory for KeyModule's Boolean entry. create always returns the single instance held
 * in a holder class that loads on first use, and get boxes KeyModule.provide's true.
 */
package app.pritanix.feature.widget;

import dagger.internal.Factory;

public final class WidgetEntryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WidgetEntryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WidgetEntryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WidgetEntryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WidgetEntryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
