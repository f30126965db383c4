/*
 * Robolectric test that MainApplication and MainActivity start as expected. It checks the WebRTC,
 * React and Expo flags and hooks set at application start, and that a configuration change reaches
 * Expo's lifecycle dispatcher. It also checks that MainActivity builds a wrapped default React
 * delegate for component "main" sharing the application's reactHost. Finally it checks that a back
 * press behaves differently depending on the SDK level.
 */
package com.bellador.live

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsAppAndActivityAndHandlesBack() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    // A copy of the current configuration, so assertSame proves the dispatcher got exactly the
    // object passed to onConfigurationChanged.
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)

    // SDK_INT is a static field overwritten by reflection below, so the real value is kept here
    // and restored in finally; otherwise the faked level would outlive this test.
    val sdk = Build.VERSION.SDK_INT
    try {
      // A fresh activity is built for each level: at 30 a back press leaves it running, at 35 the
      // same press finishes it.
      for ((level, finishes) in listOf(30 to false, 35 to true)) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
        val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        assertTrue(delegate.delegate is DefaultReactActivityDelegate)
        assertEquals("main", delegate.mainComponentName)
        assertSame(app.reactHost, delegate.reactHost)
        activity.onBackPressed()
        assertEquals(finishes, activity.isFinishing)
      }
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
