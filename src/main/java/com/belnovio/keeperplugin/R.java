package com.belnovio.keeperplugin;

public final class R {
  private R() {}
}
