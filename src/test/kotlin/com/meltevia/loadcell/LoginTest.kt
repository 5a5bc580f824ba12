/*
 * Drives the login screen through host, with StandIn data acting as the server, machine and card
 * reader. startLogin seeds the tab config before the app starts and waits for the phone login
 * screen. Each test then taps, types or moves the clock with kiosk.later. It checks the visible
 * fragment, stored preferences, toasts and StandIn's request log, and @After stops the app between
 * tests.
 */
package com.meltevia.loadcell

import android.content.Context
import android.support.v4.view.ViewPager
import android.widget.EditText
import android.widget.LinearLayout
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.stubs.CameraSsh
import com.meltevia.stubs.StandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The login screen: the chooser, mobile number, access code, VIP card, terms, banners, housekeeping. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LoginTest {
    private val kiosk = Kiosk()

    @After
    fun close() = kiosk.close()
    /**
     * This must stay below kiosk because properties initialize top to bottom; reading kiosk.host
     * earlier would hit a null kiosk.
     */
    private val host = kiosk.host

    /** The login screen, without banners unless asked; config changes the tab config. */
    private fun startLogin(banners: Boolean = false, config: (JSONObject) -> Unit = {}) {
        kiosk.startConfigured {
            if (!banners) StandIn.data.put("banners", JSONArray())
            // Both edits run before the app reads its data, which is why they sit inside the
            // startConfigured block.
            config(StandIn.data.getJSONObject("tab_config"))
        }
        assertTrue(kiosk.until { kiosk.visible() is OtpPhoneFragment && host.find("toolbar_heading") != null })
    }

    /**
     * The same steps as Kiosk.submitNumber but without its wait for the mobile_login button, so
     * callers must already be on the login screen.
     */
    private fun loginWithNumber(number: String) {
        host.tap("mobile_login")
        host.tap("tc_check")
        host.type("phoneNo", number)
        host.tap("submitPhoneNo")
    }

    @Test
    fun severalMethodsShowTheChooserAndBackReturnsToIt() {
        startLogin()
        assertTrue(host.find("login_view") != null && host.find("login_rfid_rl") == null)
        host.tap("mobile_login")
        assertTrue(host.find("phone_view") != null && host.find("login_view") == null)
        host.tap("back_btn")
        assertTrue(kiosk.until(2.0) { host.find("login_view") != null })
    }

    @Test
    fun oneMethodShowsItsOwnPanel() {
        // With access code off, only mobile login remains, so its panel opens without the chooser.
        startLogin { it.put("access_code_login", false) }
        assertTrue(kiosk.until(2.0) { host.find("phone_view") != null })
        assertEquals("Enter your mobile number", kiosk.text("toolbar_heading"))
        assertTrue(host.find("login_view") == null)
    }

    @Test
    fun aNumberWithTheTermsTickedOpensTheOtpScreen() {
        startLogin()
        loginWithNumber("9876500000")
        assertTrue(kiosk.until { kiosk.visible() is OtpFragment })
        // StandIn.log records each request the app made; the number travels in the mobile query
        // parameter.
        assertTrue(StandIn.log.any { it.contains("/getMPIN?mobile=9876500000") })
        assertEquals("9876500000", kiosk.sp.getString("user_phone"))
    }

    @Test
    fun aUserWithAnMpinGetsTheMpinScreen() {
        startLogin()
        loginWithNumber("9876543210")
        // 9876543210 already has an MPIN in StandIn's users, which sends it to the MPIN screen
        // instead of the OTP screen.
        assertTrue(kiosk.until { kiosk.visible() is MpinFragment })
    }

    @Test
    fun aShortNumberOrNoTickIsRefused() {
        startLogin()
        host.tap("mobile_login")
        host.type("phoneNo", "9876500000")
        host.tap("submitPhoneNo")
        // The tick is checked before the number: a valid ten-digit number without the tick still
        // gets the terms toast.
        assertEquals("Please tick terms and conditions to proceed", ShadowToast.getTextOfLatestToast())
        host.tap("tc_check")
        host.type("phoneNo", "98765")
        host.tap("submitPhoneNo")
        // With the tick, the five-digit "98765" fails the number check.
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast())
        assertFalse(StandIn.log.any { it.contains("/getMPIN") })
    }

    @Test
    fun aDisabledUserSeesTheFailurePageWhichResets() {
        startLogin()
        loginWithNumber("9000000009")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "Your account is disabled" })
        // The failure page clears itself within 5 s and returns to an empty phone field.
        assertTrue(kiosk.until(5.0) { host.find("error_container") == null && host.find("phone_view") != null })
        assertEquals("", kiosk.text("phoneNo"))
    }

    @Test
    fun anAccessCodeOpensThePickScreenAndStartsTheCameraOnce() {
        startLogin()
        host.tap("access_code_login")
        host.tap("tc_check1")
        host.type("access_code", "246810")
        host.tap("submitAccessCode")
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
        // Waits, for up to 5 s, until exactly one /startCam is logged.
        assertTrue(kiosk.until(5.0) { StandIn.log.count { it.contains("/startCam") } == 1 })
        // The access code's door list is stored as the string "[1]", and its user's number is
        // stored as user_phone.
        assertEquals("[1]", kiosk.sp.getString("doors_to_open"))
        assertEquals("9876543210", kiosk.sp.getString("user_phone"))
    }

    @Test
    fun aWrongAccessCodeIsRefusedAndTheEntryResets() {
        startLogin()
        host.tap("access_code_login")
        host.tap("tc_check1")
        host.type("access_code", "111111")
        host.tap("submitAccessCode")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "Invalid/Expired Access Code" })
        // The entry is cleared once the error page goes, within 5 s.
        assertTrue(kiosk.until(5.0) { host.find("error_container") == null && kiosk.text("access_code") == "" })
    }

    @Test
    fun aValidVipCardWelcomesTheUserAndOpensTheDoorScreen() {
        // Only VIP card login is on, so its panel shows at once without the chooser.
        startLogin { it.put("vip_card_login", true).put("mobile_login", false).put("access_code_login", false) }
        assertTrue(host.find("vip_card_view") != null)
        // StandIn.tapCard presents a card to the reader.
        StandIn.tapCard("CARD-0001")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "Welcome Asha to ShopBox !" })
        // The pick screen follows the welcome message within 6 s.
        assertTrue(kiosk.until(6.0) { kiosk.visible() is PickProductFragment })
        assertEquals("9876543210", kiosk.sp.getString("user_phone"))
    }

    @Test
    fun anInvalidCardShowsTheErrorAndTheReaderIsAskedAgain() {
        startLogin { it.put("vip_card_login", true) }
        // Turning on card login makes the app ask the reader to scan; a second /startScan after
        // the invalid card shows that it asks again.
        assertTrue(kiosk.until(5.0) { StandIn.log.any { it.contains("/startScan") } })
        StandIn.tapCard("CARD-9999")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "This card is not valid" })
        assertTrue(kiosk.until(6.0) { StandIn.log.count { it.contains("/startScan") } == 2 })
        assertTrue(kiosk.visible() is OtpPhoneFragment)
        // a reader's answer without data, and a card whose order has no doors
        val login = kiosk.visible() as OtpPhoneFragment
        // Both answers go straight to the fragment, and only their combined result, the generic
        // scanning error, is checked.
        login.updateVipCardResponse("""{"status":"False"}""")
        login.updateVipCardResponse("""{"status":"True","data":{"state":"CARD_DETECTED","mobile":"9876543210","card_number":"CARD-7"}}""")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "Error scanning card.\nPlease try again later" })
    }

    @Test
    fun aMissingCardReaderIsReported() {
        // Setting card_reader to false in StandIn data makes the reader look absent.
        startLogin { it.put("vip_card_login", true); StandIn.data.put("card_reader", false) }
        assertTrue(kiosk.until { ShadowToast.getTextOfLatestToast() == "Card reader not found" })
    }

    @Test
    fun theTermsOpenFromTheLinkAndCloseOnAccept() {
        startLogin()
        host.tap("mobile_login")
        host.tap("tc_link")
        assertTrue(host.dialog != null)
        // button1 is the dialog's accept button, and the dialog is gone afterwards.
        host.tap("button1")
        assertTrue(host.dialog == null)
    }

    @Test
    fun bannersAreSavedAndShownAsACarouselWhenIdle() {
        startLogin(banners = true)
        // Banner images are saved under their names in the app-private productimages directory.
        val images = host.app.getDir("productimages", Context.MODE_PRIVATE)
        assertTrue(kiosk.until { File(images, "welcome.png").exists() && File(images, "offers.png").exists() })
        // 31 idle seconds pass the 30 s limit, so the carousel replaces the login panels.
        kiosk.later(31)
        assertTrue(kiosk.until(2.0) { host.find("banner_view") != null })
        assertEquals(2, (host.find("SliderDots") as LinearLayout).childCount)
        val pager = host.find("banner_vp") as ViewPager
        assertEquals(0, pager.currentItem)
        // The pager advances on its own, from page 0 to page 1 within 8 s.
        assertTrue(kiosk.until(8.0) { pager.currentItem == 1 })
        host.tap("open_login")
        assertTrue(host.find("login_view") != null)
    }

    @Test
    fun thirtyIdleSecondsClearTheNumberAndReturnToThePanels() {
        startLogin()
        host.tap("mobile_login")
        host.type("phoneNo", "98765")
        kiosk.later(31)
        assertTrue(kiosk.until(2.0) { host.find("login_view") != null })
        // The "98765" typed before the idle reset must be gone.
        assertEquals("", kiosk.visible()!!.view!!.findViewById<EditText>(R.id.phoneNo).text.toString())
    }

    @Test
    fun theStatusIsPostedAndAMachineUpdateOpensTheUpdateScreen() {
        startLogin { StandIn.data.put("pi_update", 1).put("pi_update_msg", "Installing 2.1") }
        assertTrue(kiosk.until { kiosk.visible() is PiUpdateFragment })
        // which_upgrade records the kind of update: pi_api_update here, and pi_ssh_update for the
        // SSH case.
        assertEquals("pi_api_update", kiosk.sp.getString("which_upgrade"))
        // battery_level in StandIn's tab_status shows that the tablet's status was posted.
        assertTrue(StandIn.data.getJSONObject("tab_status").has("battery_level"))
    }

    @Test
    fun anUpdateFoundOverSshOpensTheUpdateScreen() {
        startLogin { StandIn.data.getJSONObject("camera_ssh").put("update_found", true) }
        assertTrue(kiosk.until { kiosk.visible() is PiUpdateFragment })
        assertEquals("pi_ssh_update", kiosk.sp.getString("which_upgrade"))
        assertTrue(CameraSsh.commands.last().contains("updateCameraPI.sh"))
    }

    @Test
    fun fiveTapsOnTheHeadingEnterRefillMode() {
        startLogin()
        // Five taps on the heading switch to agent refill mode, show a toast and then open its
        // phone screen.
        repeat(5) { host.tap("toolbar_heading") }
        assertEquals("Agent Refill mode enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(kiosk.until(2.0) { kiosk.visible() is RefillPhoneFragment })
    }
}
