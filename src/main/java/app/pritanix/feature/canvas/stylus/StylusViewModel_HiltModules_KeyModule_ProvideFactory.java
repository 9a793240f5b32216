/*
 * Exposes StylusViewModel's map-marker boolean as a Dagger Factory: get and provide both defer to
 * KeyModule.provide, and create returns one instance built when the nested holder is first loaded.
 */
package app.pritanix.feature.canvas.stylus;

import dagger.internal.Factory;

public final class StylusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StylusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StylusViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StylusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StylusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
