/*
 * Declares the hook through which ActivityC injects MainActivity's fields.
 */
package app.pritanix;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity unused);
}
