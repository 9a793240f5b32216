/*
 * Names HomeViewModel by its full class name as a string, beside a field typed HomeViewModel.
 */
package app.pritanix.feature.conversations;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.conversations.HomeViewModel";
}
