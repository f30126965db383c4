// Stand-ins for Expo's application-side types (its runtime lives in the React Native host):
// only the members the app calls.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Expo hands these events on to its packages' lifecycle listeners; none are linked here. */
object ApplicationLifecycleDispatcher {
  @JvmStatic var createdApplication: Application? = null
  @JvmStatic var lastConfiguration: Configuration? = null

  @JvmStatic fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    lastConfiguration = newConfig
  }
}

object ExpoReactHostFactory {
  /** The host that would run the JS bundle with these packages. */
  class ExpoReactHost(val context: Context, val packageList: List<ReactPackage>) : ReactHost

  @JvmStatic fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

/**
 * isNewArchitectureEnabled is ignored.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Calls only the wrapped delegate; Expo's also calls its activity lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun getReactHost(): ReactHost? = delegate.reactHost
}
