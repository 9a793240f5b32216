/*
 * Stateless Dagger factory for KeyModule's Boolean map entry. create hands back one shared
 * instance, held in a holder class that loads only on first use. get boxes the true returned by
 * KeyModule.provide.
 */
package app.pritanix.feature.widget;

import dagger.internal.Factory;

public final class WidgetConfigurationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WidgetConfigurationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WidgetConfigurationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WidgetConfigurationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WidgetConfigurationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
