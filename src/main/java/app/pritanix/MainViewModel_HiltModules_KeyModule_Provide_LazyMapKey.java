/*
 * Holds the same lazy class key name for the KeyModule's provide binding.
 */
package app.pritanix;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.pritanix.MainViewModel";

  static MainViewModel keepFieldType;
}
