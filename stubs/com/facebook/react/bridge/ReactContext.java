package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's ReactContext: a Context that hands out the app's native modules,
 * which the host adds.
 */
public class ReactContext extends ContextWrapper {
  private final Map<Class<?>, Object> mNativeModules = new HashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(Object module) {
    mNativeModules.put(module.getClass(), module);
  }

  public <T> T getNativeModule(Class<T> nativeModuleInterface) {
    // Matches only the module's exact class.
    return nativeModuleInterface.cast(mNativeModules.get(nativeModuleInterface));
  }
}
