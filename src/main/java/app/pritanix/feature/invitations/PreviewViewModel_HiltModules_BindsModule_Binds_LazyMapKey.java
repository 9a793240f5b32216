/*
 * Holds the name string that keys PreviewViewModel's lazy ViewModel-map entry, which must equal
 * the class's full name.
 */
package app.pritanix.feature.invitations;

public final class PreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "app.pritanix.feature.invitations.PreviewViewModel";

  static PreviewViewModel keepFieldType;
}
