/*
 * Stand-in for the Expo runtime's module base class. The host loads a subclass, sets its
 * appContext and calls what definition() declares; sendEvent reaches the host's listener.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    var appContext = AppContext()

    fun sendEvent(name: String, body: Map<String, Any?>) {
        appContext.eventListener?.invoke(name, body)
    }

    abstract fun definition(): ModuleDefinitionData
}
