/*
 * Supplies the constant flag for PartneredViewModel's key-map entry through one shared factory.
 * Both get and provide defer to KeyModule.provide.
 */
package app.pritanix.feature.invitations;

import dagger.internal.Factory;

public final class PartneredViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PartneredViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PartneredViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom creates the single instance on the first create call, and JVM class
   * initialization keeps that creation thread-safe.
   */
  private static final class InstanceHolder {
    static final PartneredViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PartneredViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
