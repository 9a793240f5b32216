package app.pritanix.feature.conversations;

/**
 * Keeps the name of the lazy class key for the view model key entry.
 */
public final class ConversationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ConversationViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified class name, or lookup by key misses.
   */
  public static String lazyClassKeyName = "app.pritanix.feature.conversations.ConversationViewModel";
}
