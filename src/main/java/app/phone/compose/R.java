package app.phone.compose;

public final class R {
  private R() {}
}
