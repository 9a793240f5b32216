/*
 * Holds NewGroupViewModel's full class name as text for the KeyModule provide map key.
 */
package app.pritanix.feature.conversations;

public final class NewGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NewGroupViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.feature.conversations.NewGroupViewModel";
}
