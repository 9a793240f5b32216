/*
 * Declares one method that receives a NibiMessagingService instance for injection.
 */
package app.pritanix.data.push;

public interface NibiMessagingService_GeneratedInjector {
  void injectNibiMessagingService(NibiMessagingService nibiMessagingService);
}
