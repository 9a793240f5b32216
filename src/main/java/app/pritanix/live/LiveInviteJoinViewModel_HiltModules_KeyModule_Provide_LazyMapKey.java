/*
 * Keeps the lazy map key name for the KeyModule boolean entry.
 */
package app.pritanix.live;

public final class LiveInviteJoinViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LiveInviteJoinViewModel keepFieldType;

  public static String lazyClassKeyName = "app.pritanix.live.LiveInviteJoinViewModel";
}
