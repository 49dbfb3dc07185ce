// Stand-in for Expo's module API: the app context; events go to onEvent instead of JS.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>) -> Unit)
