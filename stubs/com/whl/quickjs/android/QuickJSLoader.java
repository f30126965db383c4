package com.whl.quickjs.android;

/**
 * Replacement for QuickJS's loader: QuickJS's JNI library isn't served for the JVM, and the
 * replacement engine (Rhino, see QuickJSContext) is plain Java, so there is nothing to load.
 */
public final class QuickJSLoader {
  private QuickJSLoader() {}

  public static void init() {}
}
