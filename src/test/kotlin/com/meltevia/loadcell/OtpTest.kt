/*
 * Walks users from the number through OTP or MPIN to the product list. It also checks MPIN set-up
 * and reset and the user number set after the cart. Each test starts the app with banners off,
 * submits a number and reads the issued OTP from StandIn's user record, and waits for initTxn and
 * wallet_balance before typing a code. The leave-early tests hold no assertions about the old
 * screen: they pass when its timers fire after it is replaced without throwing.
 */
package com.meltevia.loadcell

import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.model.PhoneModel
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.MpinSetupFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Otp.view.PhoneFragment
import com.meltevia.loadcell.Otp.view.ResetMpinOtpFragment
import com.meltevia.loadcell.Otp.view.ResetMpinSetupFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.stubs.StandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The OTP and MPIN screens, MPIN set-up and reset, and the user's number after the cart. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OtpTest {
    private val kiosk = Kiosk()
    private val host = kiosk.host

    @After
    fun close() = kiosk.close()

    /** Logs in with the number and waits for the OTP or MPIN screen. */
    private fun login(number: String) {
        kiosk.startConfigured { StandIn.data.put("banners", JSONArray()) }
        kiosk.submitNumber(number)
        // Accepts either screen, because a number without an MPIN gets the OTP screen and one with
        // an MPIN gets the MPIN screen.
        assertTrue(kiosk.until { kiosk.visible() is OtpFragment || kiosk.visible() is MpinFragment })
    }

    /**
     * The OTP StandIn issued for that number, read straight from its user record.
     */
    private fun smsOtp(number: String) = StandIn.user(number).getString("otp")

    @Test
    fun theSmsOtpOpensTheMpinSetupOnceTheTransactionAndWalletHaveArrived() {
        login("9123456789")
        // A new user's wallet arrives as "0.0"; the test waits for it and for initTxn before
        // typing the OTP.
        assertTrue(kiosk.until { kiosk.sp.getBoolean("initTxn") && kiosk.sp.getString("wallet_balance") == "0.0" })
        host.type("otp", smsOtp("9123456789"))
        assertTrue(kiosk.until(5.0) { kiosk.visible() is MpinSetupFragment })
    }

    @Test
    fun aWrongOtpIsRefused() {
        login("9123456789")
        // This is always a wrong code: "2222" if the issued OTP is "1111", otherwise "1111".
        host.type("otp", if (smsOtp("9123456789") == "1111") "2222" else "1111")
        assertEquals("Invalid OTP. Try again", ShadowToast.getTextOfLatestToast())
        assertTrue(kiosk.visible() is OtpFragment)
    }

    @Test
    fun aMinuteWithoutTheOtpReturnsToLogin() {
        login("9123456789")
        // 61 s passes the one-minute limit of the OTP screen.
        kiosk.later(61)
        assertTrue(kiosk.until(3.0) { kiosk.visible() is OtpPhoneFragment })
    }

    @Test
    fun aResentOtpIsAccepted() {
        login("9123456789")
        host.tap("resendOtp")
        // The first tap comes within 5 s and sends nothing.
        assertTrue(StandIn.log.none { it.contains("/mpinOTP") })
        kiosk.later(6)
        host.tap("resendOtp")
        // After 6 s the resend is enabled and /mpinOTP is requested.
        assertTrue(kiosk.until { kiosk.sp.getString("wallet_balance") != "" && StandIn.log.any { it.contains("/mpinOTP") } })
        host.run(1.0) // the answer reaches the screen
        host.type("otp", smsOtp("9123456789"))
        assertTrue(kiosk.until(5.0) { kiosk.visible() is MpinSetupFragment })
    }

    @Test
    fun anOldUserWithAutoOtpIsVerifiedAfterThirtySeconds() {
        // 9876500000 is an old user with auto OTP, so no code is typed.
        login("9876500000")
        assertTrue(kiosk.until { kiosk.sp.getBoolean("initTxn") && kiosk.sp.getString("wallet_balance") != "" })
        // After 31 s the auto OTP has verified the number.
        kiosk.later(31)
        assertTrue(kiosk.until(5.0) { kiosk.visible() is MpinSetupFragment })
    }

    @Test
    fun aVoiceCallToANumberOnDndOffersTheSms() {
        login("9123456789")
        // The DND flag is set after the OTP screen is up. The voice OTP is then sent directly
        // through a new OtpModel that reports to that screen.
        StandIn.user("9123456789").put("dnd", true)
        OtpModel(host.app, kiosk.visible() as OtpFragment).sendIvrOTP("9123456789")
        assertTrue(kiosk.until { host.dialog != null })
        // Confirming the dialog falls back to an SMS OTP, which shows up as /mpinOTP in the log.
        host.tap("button1")
        assertTrue(kiosk.until { StandIn.log.any { it.contains("/mpinOTP") } })
    }

    /** From the OTP screen to the MPIN set-up. */
    private fun toMpinSetup(number: String) {
        login(number)
        assertTrue(kiosk.until { kiosk.sp.getBoolean("initTxn") && kiosk.sp.getString("wallet_balance") != "" })
        host.type("otp", smsOtp(number))
        assertTrue(kiosk.until(5.0) { kiosk.visible() is MpinSetupFragment })
    }

    @Test
    fun twoMatchingEntriesSetTheMpinAndOpenTheProducts() {
        toMpinSetup("9123456789")
        host.type("setup_mpin", "2468")
        host.type("confirm_mpin", "2468")
        host.tap("submit_mpin")
        assertTrue(kiosk.until { kiosk.visible() is ProductListFragment })
        // The new MPIN is checked in StandIn's user record.
        assertEquals("2468", StandIn.user("9123456789").getString("mpin"))
    }

    @Test
    fun differentEntriesSayPinMismatch() {
        toMpinSetup("9123456789")
        host.type("setup_mpin", "2468")
        host.type("confirm_mpin", "2469")
        host.tap("submit_mpin")
        // A mismatch is refused at once and the set-up screen stays.
        assertEquals("PIN Mismatch", ShadowToast.getTextOfLatestToast())
        assertTrue(kiosk.visible() is MpinSetupFragment)
    }

    @Test
    fun theRightMpinOpensTheProductsAndAWrongOneIsRefused() {
        login("9876543210")
        assertTrue(kiosk.until { kiosk.sp.getBoolean("initTxn") && kiosk.sp.getString("wallet_balance") != "" })
        // For 9876543210, "1234" is wrong and "4321" is its MPIN.
        host.type("mpin", "1234")
        assertEquals("Invalid MPIN. Try again", ShadowToast.getTextOfLatestToast())
        host.type("mpin", "4321")
        assertTrue(kiosk.until(5.0) { kiosk.visible() is ProductListFragment })
    }

    @Test
    fun anMpinResetTakesAnOtpAndANewMpin() {
        login("9876543210")
        (host.activity as MainActivity).fragmentReplace(ResetMpinOtpFragment())
        // Waits until an OTP has been issued for the user and the reset screen is the visible one.
        assertTrue(kiosk.until { StandIn.user("9876543210").has("otp") && kiosk.visible() is ResetMpinOtpFragment })
        assertTrue(kiosk.until { StandIn.log.any { it.contains("/mpinOTP") } })
        // Lets the OTP answer reach the screen before the code is typed.
        kiosk.host.run(0.5)
        host.type("otp", smsOtp("9876543210"))
        assertTrue(kiosk.until(5.0) { kiosk.visible() is ResetMpinSetupFragment })
        host.type("setup_mpin", "1357")
        host.type("confirm_mpin", "1357")
        host.tap("submit_mpin")
        assertTrue(kiosk.until { kiosk.visible() is ProductListFragment })
        assertEquals("1357", StandIn.user("9876543210").getString("mpin"))
    }

    @Test
    fun theUserNumberAfterTheCartOpensThePaymentListOrSaysItFailed() {
        login("9876543210")
        assertTrue(kiosk.until { kiosk.sp.getBoolean("initTxn") })
        (host.activity as MainActivity).fragmentReplace(PhoneFragment())
        assertTrue(kiosk.until { host.find("submitPhoneNo") != null })
        val phoneScreen = kiosk.visible() as PhoneFragment
        // An order_id StandIn doesn't know makes the user number update fail, and restoring the
        // app's own old_order_id makes it succeed.
        kiosk.sp.addString("order_id", "unknown")
        host.type("phoneNo", "9123456789")
        host.tap("submitPhoneNo")
        assertTrue(kiosk.until { ShadowToast.getTextOfLatestToast() == "Failed to update user phone!!!" })
        kiosk.sp.addString("order_id", kiosk.sp.getString("old_order_id"))
        host.tap("submitPhoneNo")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        // a number in international form reaches the machine as typed
        PhoneModel(host.app, phoneScreen).setUserPhone("+919123456789")
        // The '+' is percent-encoded as %2B in the query, so the machine sees "+919123456789"
        // rather than a space.
        assertTrue(kiosk.until { StandIn.log.any { it.contains("/setUserForOrder?user_id=%2B919123456789") } })
        // an answer that comes after the screen was left
        phoneScreen.updateUserPhone("""{"status":"true"}""")
        // Runs anything the late answer posted; the payment list must still be shown.
        host.step()
        assertTrue(kiosk.visible() is PaymentList)
    }

    @Test
    fun leavingTheOtpScreenEarlyStopsItsTimers() {
        login("9123456789")
        // Replaces the OTP screen; the test passes if its timers, firing after it is gone, throw
        // nothing.
        kiosk.leaveForLogin()
        kiosk.later(6) // the resend button of the screen left would be enabled after 5 s
    }

    /** Leaves for the login screen and lets 3 s pass. */
    private fun leaveEarly() {
        kiosk.leaveForLogin()
        kiosk.later(3)
        assertFalse(kiosk.visible() is ProductListFragment) // the delayed step did not run
    }

    @Test
    fun leavingTheMpinScreenDropsItsDelayedSteps() {
        // enable_auto_otp "1" gives the user auto OTP on the MPIN screen, which schedules the
        // delayed step that is left behind below.
        kiosk.startConfigured { StandIn.data.put("banners", JSONArray()); StandIn.user("9876543210").put("enable_auto_otp", "1") }
        kiosk.submitNumber("9876543210")
        assertTrue(kiosk.until { kiosk.visible() is MpinFragment })
        kiosk.later(31) // an old user with auto OTP is verified at 30 s left, and 2 s later the products open
        leaveEarly()
        kiosk.submitNumber("9876543210")
        assertTrue(kiosk.until { kiosk.visible() is MpinFragment })
        (kiosk.visible() as MpinFragment).showOtpError() // the error is cleared 2 s later
        // The error-clearing step, due 2 s later, must not open the products after the screen is
        // left.
        leaveEarly()
    }

    @Test
    fun leavingTheMpinResetEarlyStopsItsTimers() {
        login("9876543210")
        (host.activity as MainActivity).fragmentReplace(ResetMpinSetupFragment())
        assertTrue(kiosk.until { kiosk.visible() is ResetMpinSetupFragment })
        kiosk.leaveForLogin()
        kiosk.later(61) // the screen left would time out after 60 s
    }
}
