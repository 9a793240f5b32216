/*
 * Builds ColourPickerViewModel objects from a single SavedColours provider. create wraps the
 * provider, and each get() reads it and passes the value to newInstance, which calls the
 * constructor directly.
 */
package app.pritanix.feature.canvas;

import app.pritanix.domain.drawing.SavedColours;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ColourPickerViewModel_Factory implements Factory<ColourPickerViewModel> {
  private final Provider<SavedColours> savedProvider;

  private ColourPickerViewModel_Factory(Provider<SavedColours> savedProvider) {
    this.savedProvider = savedProvider;
  }

  @Override
  public ColourPickerViewModel get() {
    // A new view model on every call; the SavedColours instance is shared only if its provider is
    // scoped.
    return newInstance(savedProvider.get());
  }

  public static ColourPickerViewModel_Factory create(Provider<SavedColours> savedProvider) {
    return new ColourPickerViewModel_Factory(savedProvider);
  }

  public static ColourPickerViewModel newInstance(SavedColours saved) {
    return new ColourPickerViewModel(saved);
  }
}
