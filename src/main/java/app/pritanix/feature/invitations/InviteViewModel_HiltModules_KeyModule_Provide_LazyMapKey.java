/*
 * Holds InviteViewModel's full class name as text for the KeyModule provide map key.
 */
package app.pritanix.feature.invitations;

public final class InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InviteViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.invitations.InviteViewModel";
}
