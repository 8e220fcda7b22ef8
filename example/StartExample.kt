/*
 * The start. On a phone the Expo runtime loads the module; none is here, so this does the host's
 * part and no more, under Robolectric: it loads the class that expo-module.config.json names,
 * gives it the application as reactContext, grants the Bluetooth permissions as a user would in
 * Settings, and lets Robolectric's shadows play one bonded SPP printer, which prints the bytes it
 * receives and answers a command by sending back its bytes. Then it calls the module by name with
 * JavaScript-like values, as the app would, and prints each result and event.
 */
package example

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Parcel
import android.util.Base64
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val className = JSONObject(File("expo-module.config.json").readText())
            .getJSONObject("android").getJSONArray("modules").getString(0)
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        module.appContext.reactContext = app
        module.appContext.eventListener = { name, body -> println("event $name $body") }
        val js = module.definition()
        println("loaded ${js.name} ($className)")

        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Label printer")
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val imaging = Parcel.obtain().apply { writeInt(0x0680); setDataPosition(0) }
        shadowOf(printer).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(imaging))
        shadowOf(adapter).setBondedDevices(setOf(printer))

        // The printer: the label's bytes are printed, and what follows is a command it echoes.
        val label = "SIZE 40 mm,30 mm\r\nCLS\r\nTEXT 20,20,\"3\",0,1,1,\"Hello label\"\r\nPRINT 1\r\n"
            .repeat(2).toByteArray()
        val printed = ByteArrayOutputStream()
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        thread(isDaemon = true) {
            val buf = ByteArray(1024)
            while (true) {
                val n = try { shadowOf(socket).outputStreamSink.read(buf) } catch (_: IOException) { -1 }
                if (n < 0) break
                for (i in 0 until n) {
                    if (printed.size() < label.size) printed.write(buf[i].toInt())
                    else shadowOf(socket).inputStreamFeeder.write(buf[i].toInt())
                }
            }
        }

        println("isSupported -> " + js.call("isSupported").get())
        println("getBondedDevices -> " + js.call("getBondedDevices").get())
        val data = Base64.encodeToString(label, Base64.NO_WRAP)
        println("send -> " + js.call("send", printer.address, data, mapOf("chunkSize" to 64.0)).get())
        val command = Base64.encodeToString(byteArrayOf(0x10, 0x04, 0x01), Base64.NO_WRAP)
        val reply = js.call("exchange", printer.address, command, mapOf("readTimeoutMs" to 1000.0)).get()
        println("exchange($command) -> $reply")
        println("printer printed ${printed.size()} bytes, equal to the label: ${printed.toByteArray().contentEquals(label)}")
        print(printed.toString(Charsets.UTF_8))
        println("disconnect -> " + js.call("disconnect").get())
        js.unload()
        println("unloaded")
    }
}
