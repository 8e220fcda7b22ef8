/*
 * Stand-in for the Expo runtime's app context (the phone's Expo host can't be had here). The host
 * sets the Android context and activity the module reads, and the listener its events reach.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext {
    var reactContext: Context? = null
    var currentActivity: Activity? = null
    var eventListener: ((name: String, body: Map<String, Any?>) -> Unit)? = null
}
