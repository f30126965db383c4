// Stand-in for Expo's AppContext: what a module reaches of its host.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
