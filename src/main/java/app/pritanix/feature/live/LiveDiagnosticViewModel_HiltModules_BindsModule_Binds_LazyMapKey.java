/*
 * Holds the name string that keys LiveDiagnosticViewModel's lazy ViewModel-map entry, which must
 * equal the class's full name.
 */
package app.pritanix.feature.live;

public final class LiveDiagnosticViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "app.pritanix.feature.live.LiveDiagnosticViewModel";

  static LiveDiagnosticViewModel keepFieldType;
}
