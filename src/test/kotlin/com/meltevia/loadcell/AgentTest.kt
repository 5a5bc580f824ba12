/*
 * Drives the refill agent's flows and the kiosk's recovery paths on Robolectric. StandIn data is
 * seeded inside the startConfigured block so the app reads it at start, and each test then acts
 * through host and polls with kiosk.until. The reboot, boot and crash tests check both the
 * shadowed system service and the line left in FileHandler's log files. @After stops the app so
 * nothing carries over into the next test.
 */
package com.meltevia.loadcell

import android.content.Intent
import android.os.PowerManager
import com.meltevia.loadcell.Activities.SplashActivity
import com.meltevia.loadcell.Settings.view.DoorActionFragment
import com.meltevia.loadcell.Settings.view.MachineSettings
import com.meltevia.loadcell.Settings.view.RefillOtp
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppStartUpReceiver
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.MyExceptionHandler
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.stubs.StandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The refill agent's screens, door enable/disable and the kiosk services. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AgentTest {
    private val kiosk = Kiosk()
    private val host = kiosk.host

    @After
    fun close() = kiosk.close()

    /** The agent's number and OTP, up to the agent's page. */
    private fun toMachineSettings() {
        kiosk.startConfigured {
            StandIn.data.put("banners", JSONArray())
            // The next wait relies on landing_page "refill": with it, the app opens on the agent's
            // phone screen instead of the customer login.
            StandIn.data.getJSONObject("tab_config").put("landing_page", "refill")
        }
        assertTrue(kiosk.until { kiosk.visible() is RefillPhoneFragment && host.find("phoneNo") != null })
        host.type("phoneNo", "9811111111")
        host.tap("submitPhoneNo")
        assertTrue(kiosk.until { kiosk.visible() is RefillOtp && StandIn.user("9811111111").has("otp") })
        // Gives the OTP answer time to reach the screen, so the wrong code below is checked
        // against the issued one.
        host.run(0.5)
        // This is always a wrong code: "0000" unless that is the issued OTP, in which case "9999".
        // Typing alone submits it, with no button tapped.
        host.type("otp", "0000".takeIf { it != StandIn.user("9811111111").getString("otp") } ?: "9999")
        assertEquals("Invalid OTP. Try again", ShadowToast.getTextOfLatestToast())
        host.type("otp", StandIn.user("9811111111").getString("otp"))
        assertTrue(kiosk.until(3.0) { kiosk.visible() is MachineSettings })
        assertEquals("9811111111", kiosk.sp.getString("refill_agent_phone"))
    }

    @Test
    fun theAgentsOtpOpensTheAgentsPageAndTheRefillRuns() {
        toMachineSettings()
        host.tap("refill_start")
        assertTrue(kiosk.until { host.find("refill_complete") != null })
        host.tap("refill_complete")
        assertTrue(kiosk.until { kiosk.text("settings_msg") == "Refill completed" })
        assertTrue(kiosk.until(5.0) { kiosk.visible() is SetupFragment })
    }

    @Test
    fun aDoorIsDisabledAfterConfirmationAndAnInvalidNumberIsRefused() {
        toMachineSettings()
        host.tap("door_action")
        assertTrue(kiosk.until { kiosk.visible() is DoorActionFragment && host.find("door_number") != null })
        // Door numbers are 1-based: door 2 below is index 1 of StandIn's doors array, which is
        // checked at the end.
        host.type("door_number", "7")
        host.tap("disable")
        // The refusal is read right after the tap with no wait, so it has to appear synchronously.
        assertEquals("Invalid Door number.", kiosk.text("door_tv"))
        host.type("door_number", "2")
        host.tap("disable")
        host.tap("button1")
        assertTrue(kiosk.until { kiosk.text("door_tv") == "Door 2 is disabled" })
        assertFalse(StandIn.data.getJSONArray("doors").getJSONObject(1).getBoolean("enabled"))
        // Kept before leaving, so the screen's result callbacks can be fired after it is no longer
        // shown.
        val doorScreen = kiosk.visible() as DoorActionFragment
        host.tap("back_btn")
        assertTrue(kiosk.until(2.0) { kiosk.visible() is MachineSettings })
        // answers that arrive after the agent has left the screen
        doorScreen.updateDoorEnable("""{"success":true}""")
        doorScreen.handleNetworkError()
        // Runs whatever those calls posted; the test has no assertion here and passes as long as
        // nothing throws.
        host.step()
    }

    @Test
    fun leavingTheAppStartsTheServiceThatBringsItBack() {
        kiosk.startConfigured()
        assertTrue(kiosk.until { host.activity is MainActivity })
        val main = host.activity!!
        // Opening the system settings puts the app in the background. The next lines expect
        // service_started to be set and, 11 s later, a new MainActivity instance.
        main.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
        host.step()
        assertTrue(kiosk.sp.getBoolean("service_started"))
        kiosk.later(11)
        assertTrue(kiosk.until(2.0) { host.activity is MainActivity && host.activity !== main })
    }

    @Test
    fun atBootTheReceiverLogsAndOpensTheSplash() {
        AppStartUpReceiver().onReceive(kiosk.host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SplashActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        // Matching with the leading '|' and the trailing '^' pins APP_RECEIVER_CALLED_AT as a
        // field key rather than text inside a value.
        assertTrue(File(FileHandler.directory, "APP_REBOOT.txt").readText().contains("|APP_RECEIVER_CALLED_AT^"))
    }

    @Test
    fun theRebootRuleFollowsTheDaysOfTheTabConfig() {
        val today = Date()
        // Today's weekday in the default locale, uppercased as the reboot_days entries are
        // written, for example "MONDAY" in an English locale.
        val day = SimpleDateFormat("EEEE", Locale.getDefault()).format(today).uppercase()
        val date = SimpleDateFormat("yyyy-MM-dd").format(today)
        val config = """{"reboot_config":{"reboot_enabled":true,"reboot_days":["$day"]}}"""
        // The expected results are these. With today listed, true even when the second date is
        // today. When disabled, false. With an empty day list, true for an older second date such
        // as 2020-01-01 and false when it equals today. With no day list, true.
        assertTrue(CommonUtil.rebootCheck(config, date, date))
        assertFalse(CommonUtil.rebootCheck("""{"reboot_config":{"reboot_enabled":false,"reboot_days":["$day"]}}""", "", date))
        val daily = """{"reboot_config":{"reboot_enabled":true,"reboot_days":[]}}"""
        assertTrue(CommonUtil.rebootCheck(daily, "2020-01-01", date))
        assertFalse(CommonUtil.rebootCheck(daily, date, date))
        assertTrue(CommonUtil.rebootCheck("""{"reboot_config":{"reboot_enabled":true}}""", "2020-01-01", date))
        MyApplication.getInstance().rebootDevice()
        val power = host.app.getSystemService(PowerManager::class.java)
        assertEquals(1, shadowOf(power).timesRebooted)
    }

    @Test
    fun atThreeInTheMorningTheRetryTimerRebootsTheTabletOnItsDay() {
        // Moves the default zone so local time is 3 AM, with an offset of (3 - utcHour) hours. For
        // example, at 22 UTC the offset is -19 h and local time is 3 o'clock; minutes stay as they
        // are.
        val utcHour = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY)
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.SimpleTimeZone((3 - utcHour) * 3600000, "three-am"))
        try {
            val day = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date()).uppercase()
            kiosk.startConfigured {
                com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", it).addString("pi_ip_address", "")
                com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", it)
                    .addString("tab_config", """{"reboot_config":{"reboot_enabled":true,"reboot_days":["$day"]}}""")
            }
            assertTrue(kiosk.until { host.find("error_tryagain") != null })
            // Within 51 s of app time, the retry screen's timer has to reboot once and log
            // RESTART_AT.
            kiosk.later(51)
            val power = host.app.getSystemService(PowerManager::class.java)
            assertEquals(1, shadowOf(power).timesRebooted)
            assertTrue(File(FileHandler.directory, "APP_REBOOT.txt").readText().contains("|RESTART_AT^"))
        } finally {
            // Restored even on failure, so later tests do not run in the shifted zone.
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun anUncaughtExceptionIsLoggedAndTheAppStartsAgain() {
        kiosk.startConfigured()
        assertTrue(kiosk.until { host.activity is MainActivity })
        MyExceptionHandler(host.activity!!).uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(SplashActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        assertTrue(File(FileHandler.directory, "APP_CRASH.txt").readText().contains("boom"))
    }
}
