package com.meltevia.loadcell

import android.app.Application
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.stubs.Host
import com.meltevia.stubs.StandIn
import org.robolectric.Shadows.shadowOf
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertTrue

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

    /** On the login screen: the number, with the terms ticked, is submitted. */
    fun submitNumber(number: String) {
        assertTrue(until { host.find("mobile_login") != null })
        host.tap("mobile_login")
        host.tap("tc_check")
        host.type("phoneNo", number)
        host.tap("submitPhoneNo")
    }

    /** Logs in with the MPIN once the transaction and wallet have arrived, and waits for the products. */
    fun mpinLogin(number: String, pin: String) {
        submitNumber(number)
        assertTrue(until { host.find("mpin") != null })
        assertTrue(until { sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" })
        host.type("mpin", pin)
        assertTrue(until { host.find("product_title") != null })
    }

    /** The product card with this name. */
    fun productCard(name: String): View {
        val grid = host.find("productRecyclerView") as RecyclerView
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.product_title).text == name }
    }

    /** Another screen takes the visible one's place, as when it is left early. */
    fun leaveForLogin() {
        (host.activity as MainActivity).fragmentReplace(OtpPhoneFragment())
        host.step()
    }

    /** Moves the app's clock on, as if that time had passed. */
    fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        host.step()
    }

    fun until(seconds: Double = 15.0, condition: () -> Boolean) = host.runUntil(seconds, condition)

    /** An answer to the url whose body breaks off while it is read. */
    fun brokenAnswer(url: String): Response = Response.Builder()
        .request(Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body(object : ResponseBody() {
            override fun contentType(): MediaType? = null
            override fun contentLength() = -1L
            override fun source(): BufferedSource = throw IOException("connection reset")
        }).build()

    /** Ends the app, so that nothing of it runs on into the next test. */
    fun close() = host.stop()
}
