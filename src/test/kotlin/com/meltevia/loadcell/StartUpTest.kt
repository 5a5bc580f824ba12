/*
 * Checks what the app does from launch until a machine is found and configured: the splash,
 * location and permission checks, asking for the IMEI, searching the network, the offline error
 * screen and the settings PIN that lifts the kiosk lock. Some tests start the bare host and let
 * the app configure itself. Others use kiosk.startConfigured, whose block edits the device's
 * preferences or StandIn.data before start-up. host.runUntil waits with a limit in seconds,
 * host.opened collects the intents the app starts, and stored values are read back through
 * kiosk.sp.
 */
package com.meltevia.loadcell

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Start-up: splash, IMEI, finding and configuring the machine, the error screen, the kiosk lock. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartUpTest {
    private val kiosk = Kiosk()

    @After
    fun close() = kiosk.close()
    /**
     * These are shorthands for the kiosk; sp and imei are getters, so each use reads kiosk again.
     */
    private val host = kiosk.host
    private val sp get() = kiosk.sp
    private val imei get() = kiosk.imei

    private fun text(id: String) = kiosk.text(id)
    private fun visible() = kiosk.visible()
    private fun startConfigured(device: (android.app.Application) -> Unit = {}) = kiosk.startConfigured(device)

    @Test
    fun startOpensMainActivityAfterTheSplashAndLogsIt() {
        host.start()
        assertTrue(host.runUntil(10.0) { host.activity is MainActivity })
        // The launch is recorded in APP_REBOOT.txt under FileHandler's directory with the
        // APP_OPENED_AT^ tag.
        assertTrue(File(FileHandler.directory, "APP_REBOOT.txt").readText().contains("|APP_OPENED_AT^"))
    }

    @Test
    fun locationOffOpensTheLocationSettings() {
        host.start {
            val location = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // With both the GPS and the network provider off, the app opens the location settings,
            // and MainActivity has not been reached two seconds later.
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        }
        host.run(2.0)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.opened.single().action)
        assertFalse(host.activity is MainActivity)
    }

    @Test
    fun aPermanentlyDeniedPermissionOpensTheAppDetails() {
        host.start { shadowOf(it).denyPermissions(android.Manifest.permission.READ_PHONE_STATE) }
        // Denying READ_PHONE_STATE brings up Dexter's permission activity. Answering its last
        // request with -1, the denied result, for every permission leads the app to open its own
        // details page in the settings.
        assertTrue(host.runUntil(5.0) { host.activity?.javaClass?.simpleName == "DexterActivity" })
        val dexter: Activity = host.activity!!
        val asked = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { -1 })
        assertTrue(host.runUntil(5.0) { host.opened.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS } })
        assertEquals("package:" + host.app.packageName, host.opened.first { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }.data.toString())
    }

    @Test
    fun withoutImeiTheImeiIsAskedForAndStored() {
        host.start()
        assertTrue(host.runUntil(10.0) { text("setup_msg") == "Please configure IMEI" })
        assertTrue(host.runUntil(5.0) { visible() is ConfigureImeiFragment })
        // Saving with an empty field only raises a toast and keeps the IMEI screen. A typed IMEI
        // is stored under imei, and setup then tries to connect to it.
        host.tap("save_imei")
        assertEquals("Please enter the IMEI", ShadowToast.getTextOfLatestToast())
        assertTrue(visible() is ConfigureImeiFragment)
        host.type("imei", imei)
        host.tap("save_imei")
        assertEquals(imei, sp.getString("imei"))
        assertTrue(host.runUntil(5.0) { text("setup_msg") == "Connecting to $imei" })
    }

    @Test
    fun fiveTapsOnTheOfflineTextOpenTheImeiScreen() {
        // pi_ip_address is cleared before start-up and the test waits for the error screen; five
        // taps on its first text line then open the IMEI screen.
        startConfigured { SharedPreferenceHelper("Load_cell_data", it).addString("pi_ip_address", "") }
        assertTrue(host.runUntil(15.0) { host.find("error_tryagain") != null })
        repeat(5) { host.tap("error_text1") }
        assertTrue(host.runUntil(2.0) { visible() is ConfigureImeiFragment })
    }

    @Test
    fun tryAgainScansTheNetworkAndConfiguresTheMachine() {
        // Only the IMEI is stored, so the first connection fails. Try again searches the network
        // and stores the machine's address, the URL on port 5000, the vendor phone and the camera
        // URL on port 8100, then marks this app version as checked.
        host.start { SharedPreferenceHelper("Load_cell_data", it).addString("imei", imei) }
        assertTrue(host.runUntil(15.0) { text("error_text1") == "Unable to connect to $imei.\n" })
        host.tap("error_tryagain")
        assertTrue(host.runUntil(60.0) { visible() is OtpPhoneFragment })
        assertEquals("127.0.0.1", sp.getString("pi_ip_address"))
        assertEquals("http://127.0.0.1:5000", sp.getString("PI_URL"))
        assertEquals(StandIn.data.getString("vendor_phone"), sp.getString("vendor_phone"))
        assertEquals("http://127.0.0.1:8100", sp.getString("camera_url"))
        assertTrue(sp.getBoolean(BuildConfig.VERSION_NAME + "_check"))
    }

    @Test
    fun theLandingPageComesFromTheTabConfigAndTheServerIsCheckedOncePerVersion() {
        // A landing_page of refill sends the configured kiosk to the refill phone screen. The flag
        // for this version is already set, so pingIMEI is sent but appCheckServer is not.
        startConfigured {
            StandIn.data.getJSONObject("tab_config").put("landing_page", "refill")
            SharedPreferenceHelper("Load_cell_data", it).addBoolean(BuildConfig.VERSION_NAME + "_check", true)
        }
        assertTrue(host.runUntil(15.0) { visible() is RefillPhoneFragment })
        assertTrue(StandIn.log.any { it.contains("/pingIMEI") })
        assertFalse(StandIn.log.any { it.contains("/machine/appCheckServer") })
    }

    @Test
    fun aMachineWithAnotherImeiIsUnreachable() {
        // StandIn reports an IMEI other than the configured one, so after getMachineId the app
        // stays on setup with the connect error.
        startConfigured { StandIn.data.put("imei", "111111111111111") }
        assertTrue(host.runUntil(15.0) { text("error_text1") == "Unable to connect to 864231050000017.\n" })
        assertTrue(StandIn.log.any { it.contains("/getMachineId") })
        assertTrue(visible() is SetupFragment)
    }

    @Test
    fun withoutTheBackendInternetIsUnavailableAndTheRetryFollowsAMinuteLater() {
        // backend_down makes the app report that the internet is unavailable. Once it is cleared
        // and 61 seconds have passed, exactly one more pingIMEI brings the kiosk to the phone
        // login.
        startConfigured { StandIn.data.put("backend_down", true) }
        assertTrue(host.runUntil(20.0) { text("error_text1") == "Unable to connect to $imei.\nInternet is unavailable" })
        val pings = StandIn.log.count { it.contains("/pingIMEI") }
        StandIn.data.put("backend_down", false)
        kiosk.later(61)
        assertTrue(host.runUntil(20.0) { visible() is OtpPhoneFragment })
        assertEquals(pings + 1, StandIn.log.count { it.contains("/pingIMEI") })
    }

    @Test
    fun theSettingsPinStopsTheKioskAndOpensTheSettings() {
        startConfigured { SharedPreferenceHelper("Load_cell_data", it).addString("pi_ip_address", "") }
        assertTrue(host.runUntil(15.0) { host.find("error_img") != null })
        // The error screen runs in lock task mode, and five taps on its image open a PIN dialog.
        assertTrue(shadowOf(host.activity).isLockTask)
        repeat(5) { host.tap("error_img") }
        host.type("input", "0000")
        host.tap("button1")
        assertTrue(host.dialog == null && host.opened.isEmpty())
        // 0000 is refused without opening anything, and the wait lets the five-second tap window
        // lapse so the next five taps count afresh.
        host.run(5.1) // the taps are counted in a 5 s window
        repeat(5) { host.tap("error_img") }
        host.type("input", "13234")
        host.tap("button1")
        assertTrue(host.opened.isEmpty())
        host.run(5.1)
        repeat(5) { host.tap("error_img") }
        host.type("input", "1323")
        host.tap("button1")
        // The accepted PIN opens the system settings, sets forceClosed and ends lock task mode.
        assertEquals(Settings.ACTION_SETTINGS, host.opened.single().action)
        assertTrue(sp.getBoolean("forceClosed"))
        assertFalse(shadowOf(host.activity).isLockTask)
    }

    @Test
    fun anOrderWithoutActiveDoorsAndAnEligibleAmountInPaiseAreTaken() {
        startConfigured()
        assertTrue(host.runUntil(10.0) { host.activity is MainActivity })
        val main = host.activity as MainActivity
        // The answer has status true and an order id but no doors; initTxn is set and door_id is
        // stored empty.
        main.updateInitTransactionResponse("""{"status":true,"order_id":"ORD1"}""")
        assertTrue(sp.getBoolean("initTxn"))
        assertEquals("", sp.getString("door_id"))
        // The eligible amount is kept as the string 150.5, and the type new is stored as the
        // user's Ola eligibility.
        main.updateOlaEligibility("""{"status":true,"eligible_amt":150.5,"type":"new"}""")
        assertEquals("150.5", sp.getString("ola_eligible_amt"))
        assertEquals("new", sp.getString("user_ola_eligibility"))
    }
}
