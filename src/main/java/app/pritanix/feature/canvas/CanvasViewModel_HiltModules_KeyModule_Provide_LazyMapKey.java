/*
 * Keeps the class-name string used as the lazy map key for KeyModule's CanvasViewModel entry, with
 * a typed CanvasViewModel field.
 */
package app.pritanix.feature.canvas;

public final class CanvasViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  static CanvasViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.canvas.CanvasViewModel";
}
