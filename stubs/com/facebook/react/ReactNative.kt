// Stand-ins for React Native's application-side types (the host runtime is native code and a
// JS bundle): only the members the app calls.
package com.facebook.react

import android.app.Application
import android.content.Context

interface ReactPackage

interface ReactHost

interface ReactApplication {
  val reactHost: ReactHost
}

/** The autolinked package list; no native packages are linked here. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> get() = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** True once the app has loaded React Native (the native libraries, on a device). */
  @JvmStatic var loaded = false

  @JvmStatic fun loadReactNative(context: Context) {
    // Loads no libraries; only sets loaded.
    loaded = true
  }
}
