package app.pritanix.feature.conversations;

public final class R {
  private R() {
  }
}
