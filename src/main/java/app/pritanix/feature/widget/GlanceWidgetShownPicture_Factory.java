/*
 * Dagger factory that builds a GlanceWidgetShownPicture from a Context. get asks the stored
 * provider for a Context on every call and passes it to newInstance, which calls the constructor
 * directly, so each get returns a new object.
 */
package app.pritanix.feature.widget;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GlanceWidgetShownPicture_Factory implements Factory<GlanceWidgetShownPicture> {
  private final Provider<Context> contextProvider;

  private GlanceWidgetShownPicture_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GlanceWidgetShownPicture get() {
    return newInstance(contextProvider.get());
  }

  public static GlanceWidgetShownPicture_Factory create(Provider<Context> contextProvider) {
    return new GlanceWidgetShownPicture_Factory(contextProvider);
  }

  public static GlanceWidgetShownPicture newInstance(Context context) {
    return new GlanceWidgetShownPicture(context);
  }
}
