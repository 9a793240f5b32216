package app.pritanix.feature.live;

public final class R {
  private R() {}
}
