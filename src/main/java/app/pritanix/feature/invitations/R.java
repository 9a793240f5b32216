package app.pritanix.feature.invitations;

public final class R {
  private R() {}
}
