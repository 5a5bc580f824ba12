package com.meltevia.loadcell

import android.app.Application
import android.os.Looper
import android.widget.TextView
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.stubs.Host
import com.meltevia.stubs.StandIn
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

/** The app on the test device, driven as a person would through the host driver. */
class Kiosk {
    val host = Host(PrintStream(OutputStream.nullOutputStream()))
    val sp get() = SharedPreferenceHelper("Load_cell_data", host.app)
    val imei: String get() = StandIn.data.getString("imei")

    fun text(id: String) = (host.find(id) as? TextView)?.text?.toString()
    fun visible() = (host.activity as? MainActivity)?.getVisibleFragment()

    /** Starts with the machine's IMEI, address and server check already stored. */
    fun startConfigured(device: (Application) -> Unit = {}) {
        host.start {
            val prefs = SharedPreferenceHelper("Load_cell_data", it)
            prefs.addString("imei", imei)
            prefs.addString("pi_ip_address", "127.0.0.1")
            prefs.addString("PI_URL", "http://127.0.0.1:5000")
            device(it)
        }
    }

    /** Moves the app's clock on, as if that time had passed. */
    fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        host.step()
    }

    fun until(seconds: Double = 15.0, condition: () -> Boolean) = host.runUntil(seconds, condition)

    /** Ends the app, so that nothing of it runs on into the next test. */
    fun close() = host.stop()
}
