/*
 * Holds the name string that keys PartneredViewModel's flag-map entry, which must equal the
 * class's full name.
 */
package app.pritanix.feature.invitations;

public final class PartneredViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "app.pritanix.feature.invitations.PartneredViewModel";

  static PartneredViewModel keepFieldType;
}
