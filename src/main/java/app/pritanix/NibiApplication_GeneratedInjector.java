/*
 * Declares the hook through which SingletonC injects NibiApplication's fields.
 */
package app.pritanix;

public interface NibiApplication_GeneratedInjector {
  void injectNibiApplication(NibiApplication unused);
}
