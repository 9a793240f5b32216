/*
 * Hilt entry point through which a component injects the members of a WidgetConfigurationActivity.
 */
package app.pritanix.feature.widget;

public interface WidgetConfigurationActivity_GeneratedInjector {
  void injectWidgetConfigurationActivity(WidgetConfigurationActivity unsafeCastedInstance);
}
