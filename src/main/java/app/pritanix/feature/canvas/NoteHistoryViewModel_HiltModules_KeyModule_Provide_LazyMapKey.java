/*
 * Keeps the class-name string used as the lazy map key for KeyModule's NoteHistoryViewModel entry,
 * with a typed field.
 */
package app.pritanix.feature.canvas;

public final class NoteHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  static NoteHistoryViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.canvas.NoteHistoryViewModel";
}
