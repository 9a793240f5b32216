/*
 * Holds the class-name string used as MainViewModel's lazy map key.
 */
package app.pritanix;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "app.pritanix.MainViewModel";

  static MainViewModel keepFieldType;
}
