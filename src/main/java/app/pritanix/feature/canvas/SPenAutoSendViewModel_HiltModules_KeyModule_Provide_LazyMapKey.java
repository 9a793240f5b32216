package app.pritanix.feature.canvas;

/**
 * Keeps the name of the lazy class key for the view model key entry.
 */
public final class SPenAutoSendViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SPenAutoSendViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified class name, or lookup by key misses.
   */
  public static String lazyClassKeyName = "app.pritanix.feature.canvas.SPenAutoSendViewModel";
}
