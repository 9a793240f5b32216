/*
 * Dagger factory for ColourPickerViewModel's KeyModule entry. create returns one shared instance
 * from a nested holder class, and get() boxes the true value that KeyModule.provide() returns.
 */
package app.pritanix.feature.canvas;

import dagger.internal.Factory;

public final class ColourPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ColourPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ColourPickerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ColourPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ColourPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
