package app.pritanix.feature.widget;

/**
 * Serves the KeyModule entry. The string must match the view model's fully qualified name exactly.
 */
public final class WidgetEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * This class contains a field of the specified {@link java.lang.Class} type in order
   * to make the class name accessible by Dagger. This can be used even if the Class itself is
   * not accessible.
   */
  static WidgetEntryViewModel keepFieldType;

  /**
   * This string contains the class name of another class in order to make that class name
   * accessible by Dagger. This can be used even if the referenced class itself is not
   * accessible.
   */
  public static String lazyClassKeyName = "app.pritanix.feature.widget.WidgetEntryViewModel";
}
