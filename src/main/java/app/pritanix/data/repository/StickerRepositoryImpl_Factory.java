/*
 * Builds StickerRepositoryImpl objects for Dagger from two providers, one for a LocalStickerStore
 * and one for a CoroutineDispatcher. Each get() call reads both providers and passes the values to
 * newInstance, so whether the store or the dispatcher is shared depends on how those providers are
 * scoped.
 */
package app.pritanix.data.repository;

import app.pritanix.data.drawing.LocalStickerStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class StickerRepositoryImpl_Factory implements Factory<StickerRepositoryImpl> {
  private final Provider<LocalStickerStore> storeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  /**
   * Private, so a factory can only be obtained through create.
   */
  private StickerRepositoryImpl_Factory(Provider<LocalStickerStore> storeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.storeProvider = storeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public StickerRepositoryImpl get() {
    // The store is read before the dispatcher, matching the constructor's parameter order.
    return newInstance(storeProvider.get(), ioProvider.get());
  }

  public static StickerRepositoryImpl_Factory create(Provider<LocalStickerStore> storeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new StickerRepositoryImpl_Factory(storeProvider, ioProvider);
  }

  public static StickerRepositoryImpl newInstance(LocalStickerStore store, CoroutineDispatcher io) {
    return new StickerRepositoryImpl(store, io);
  }
}
