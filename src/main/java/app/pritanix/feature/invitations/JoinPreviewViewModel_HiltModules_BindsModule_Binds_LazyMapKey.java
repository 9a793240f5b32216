/*
 * Names JoinPreviewViewModel by its full class name as a string, beside a field of that type.
 */
package app.pritanix.feature.invitations;

public final class JoinPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static JoinPreviewViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.invitations.JoinPreviewViewModel";
}
