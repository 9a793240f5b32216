package app.pritanix.feature.canvas;

public final class R {
  private R() {
  }
}
