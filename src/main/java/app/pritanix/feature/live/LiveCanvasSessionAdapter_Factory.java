/*
 * Creates LiveCanvasSessionAdapter objects from a LiveSessionController provider and a
 * StickerRepository provider. create keeps the providers, and get pulls one value from each and
 * passes them to newInstance, which runs the constructor.
 */
package app.pritanix.feature.live;

import app.pritanix.domain.drawing.StickerRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveCanvasSessionAdapter_Factory implements Factory<LiveCanvasSessionAdapter> {
  private final Provider<LiveSessionController> controllerProvider;

  private final Provider<StickerRepository> stickersProvider;

  private LiveCanvasSessionAdapter_Factory(Provider<LiveSessionController> controllerProvider,
      Provider<StickerRepository> stickersProvider) {
    this.controllerProvider = controllerProvider;
    this.stickersProvider = stickersProvider;
  }

  @Override
  public LiveCanvasSessionAdapter get() {
    // Nothing is cached here; whether the controller is shared depends on the provider passed to
    // create.
    return newInstance(controllerProvider.get(), stickersProvider.get());
  }

  public static LiveCanvasSessionAdapter_Factory create(
      Provider<LiveSessionController> controllerProvider,
      Provider<StickerRepository> stickersProvider) {
    return new LiveCanvasSessionAdapter_Factory(controllerProvider, stickersProvider);
  }

  /**
   * Static entry point for building an adapter from already-resolved dependencies.
   */
  public static LiveCanvasSessionAdapter newInstance(LiveSessionController controller,
      StickerRepository stickers) {
    return new LiveCanvasSessionAdapter(controller, stickers);
  }
}
