/*
 * Empty class with no fields or methods; it carries only its name.
 */
package app.pritanix;

public final class NibiApplication_ComponentTreeDeps {
}
