/*
 * Test helper: loads LabelPrinterModule as the Expo stand-in does, with the application as
 * reactContext, records its events and settles its calls.
 */
package vn.obmevio.labelprinter

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Builds LabelPrinterModule's definition once, points its app context at the Robolectric
 * application, and gathers every event it sends into a copy-on-write list. Tests grant
 * permissions, then invoke definition functions by name. Each call blocks for up to ten seconds on
 * the promise's future. Afterwards, tests read rejection codes or events filtered by name.
 */
internal class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter!!
    val module = LabelPrinterModule()
    val js = module.definition()
    private val sent = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    init {
        module.appContext.reactContext = app
        module.appContext.eventListener = { name, body -> sent += name to body }
    }

    fun grant(vararg permissions: String = ALL) = shadowOf(app).grantPermissions(*permissions)

    fun call(name: String, vararg args: Any?): Any? = js.call(name, *args).get(10, TimeUnit.SECONDS)

    /** The code the call rejects with. */
    fun rejection(name: String, vararg args: Any?): String =
        try {
            // This throws only when the call resolves. A rejection instead surfaces as an
            // ExecutionException wrapping the CodedException, and its code is returned.
            throw AssertionError("$name resolved ${call(name, *args)}")
        } catch (e: ExecutionException) {
            (e.cause as CodedException).code
        }

    fun events(name: String) = sent.filter { it.first == name }.map { it.second }

    /**
     * Runs the tasks queued on the main looper.
     */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts true, so the first unload runs OnDestroy and later calls do nothing.
     */
    private var loaded = true

    fun unload() {
        if (loaded) js.unload()
        loaded = false
    }

    companion object {
        val ALL = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }
}
