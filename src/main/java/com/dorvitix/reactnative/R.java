package com.dorvitix.reactnative;

public final class R {
  private R() {}
}
