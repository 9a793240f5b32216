package app.pritanix.feature.conversations;

/**
 * Keeps the name of the lazy class key for the view model binding.
 */
public final class GroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified class name, or lookup by key misses.
   */
  public static String lazyClassKeyName = "app.pritanix.feature.conversations.GroupViewModel";
}
