/*
 * Keeps the lazy map key name for the KeyModule SettingsViewModel entry.
 */
package app.pritanix.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.settings.SettingsViewModel";
}
