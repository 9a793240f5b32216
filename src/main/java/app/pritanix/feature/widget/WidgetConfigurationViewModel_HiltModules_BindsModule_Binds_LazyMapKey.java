package app.pritanix.feature.widget;

/**
 * Serves the BindsModule entry. The string must equal the view model's fully qualified name, or
 * the key will not match.
 */
public final class WidgetConfigurationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * This class contains a field of the specified {@link java.lang.Class} type in order
   * to make the class name accessible by Dagger. This can be used even if the Class itself is
   * not accessible.
   */
  static WidgetConfigurationViewModel keepFieldType;

  /**
   * This string contains the class name of another class in order to make that class name
   * accessible by Dagger. This can be used even if the referenced class itself is not
   * accessible.
   */
  public static String lazyClassKeyName = "app.pritanix.feature.widget.WidgetConfigurationViewModel";
}
