package app.phone.back;

public final class R {
  private R() {}
}
