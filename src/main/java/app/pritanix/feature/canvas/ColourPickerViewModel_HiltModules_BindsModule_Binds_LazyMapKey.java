/*
 * Holds the class-name string used as the lazy map key for the ColourPickerViewModel binding, plus
 * a typed field.
 */
package app.pritanix.feature.canvas;

public final class ColourPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static ColourPickerViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.canvas.ColourPickerViewModel";
}
