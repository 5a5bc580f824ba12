/*
 * Drives the kiosk's payment screens through Robolectric against the StandIn service. Each test
 * goes through toPaymentList: it logs in the MPIN user, puts one sandwich priced 70 in the cart
 * and opens the payment list. It then walks one method to a paid, declined, failed or timed-out
 * end. Waits go through kiosk.until and the passing of time through kiosk.later, so countdowns are
 * checked without real delays. StandIn.data holds the backend state that tests edit, as paid()
 * does to the current order, and StandIn.log holds the request paths, so a test can prove that a
 * call was made.
 */
package com.meltevia.loadcell

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.RadioButton
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.view.CardFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Payment.view.Paytm
import com.meltevia.loadcell.Payment.view.PaytmWallet
import com.meltevia.loadcell.Payment.view.Razorpay
import com.meltevia.loadcell.Payment.view.UpiFragment
import com.meltevia.loadcell.Payment.view.lazyPayOtp
import com.meltevia.loadcell.ScanCard.view.ScanCardFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.stubs.StandIn
import org.json.JSONArray
import org.json.JSONObject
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

/** The payment list and each payment method; the gateways answer unpaid unless a test marks the order paid. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PaymentTest {
    /**
     * JUnit 4 builds a new PaymentTest for each test method, so each test gets its own Kiosk, and
     * close() shuts it afterwards.
     */
    private val kiosk = Kiosk()
    private val host = kiosk.host

    /**
     * Runs after every test, passed or failed, so a failing assertion still shuts the kiosk down.
     */
    @After
    fun close() = kiosk.close()

    /** The MPIN user with 10 in her wallet buys a sandwich (70) and is sent to the payment list. */
    private fun toPaymentList(data: () -> Unit = {}) {
        kiosk.startConfigured { StandIn.data.put("banners", JSONArray()); data() }
        kiosk.mpinLogin("9876511111", "1111")
        // One tap on units_add puts one sandwich in the cart, and the cart must show Rs.70 before
        // pay_now is tapped, because that button is on the CartFragment.
        kiosk.productCard("Sandwich").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        assertTrue(kiosk.until { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.70" })
        host.tap("pay_now")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        // the eligibility answers arrive and the list is rebuilt
        assertTrue(kiosk.until { kiosk.sp.getString("user_lp_eligibility") != "" && kiosk.sp.getString("user_ola_eligibility") != "" && kiosk.sp.getString("user_paytm_eligibility") != "" })
        // Three more seconds pass after the eligibility answers land, so the rebuilt list is in
        // place before any test taps a row by its label.
        kiosk.later(3)
    }

    /**
     * Marks the current order paid in StandIn. The order is looked up under orders by the order_id
     * the app stored in its preferences, so this works only once an order exists. The lock on
     * StandIn keeps the edit from interleaving with other code that synchronizes on the same
     * object.
     */
    private fun paid() = synchronized(StandIn) { StandIn.data.getJSONObject("orders").getJSONObject(kiosk.sp.getString("order_id")).put("paid", true) }

    /**
     * Finds a payment row by its visible label; the !! fails the test at once when no view has
     * that label.
     */
    private fun row(label: String) = host.find(label)!!

    @Test
    fun theListShowsTheActiveMethodsByEligibilityAndBackReturnsToTheCart() {
        // Removing the user's ola entry before start-up makes Ola Money Postpaid ineligible. Its
        // row is still listed but shows no radio button, and tapping it only raises a toast.
        toPaymentList { StandIn.user("9876511111").remove("ola") }
        assertEquals("Amount Payable : \u20B9 70", kiosk.text("amount_payable_tv"))
        // The own wallet row carries its balance in the label, here 10.
        assertTrue(host.find("Tiny Wallet (\u20B910)") != null)
        assertTrue(row("LazyPay").findViewById<RadioButton>(R.id.rb).isShown)
        assertFalse(row("Ola Money Postpaid").findViewById<RadioButton>(R.id.rb).isShown)
        host.tap("Ola Money Postpaid")
        assertEquals("You are not eligible to use Ola Money Postpaid", ShadowToast.getTextOfLatestToast())
        host.tap("back_btn")
        assertTrue(kiosk.until { kiosk.visible() is CartFragment })
    }

    @Test
    fun ninetyIdleSecondsReturnToLoginAndNoMethodsGoBackToSetup() {
        toPaymentList()
        // 91 seconds is one second past the ninety idle seconds in the test name, and the kiosk
        // falls back to the phone login.
        kiosk.later(91)
        assertTrue(kiosk.until { kiosk.visible() is OtpPhoneFragment })
        // With the active gateways set to an empty JSON array and a fresh PaymentList put in
        // place, the list has no methods, so it shows no_item and moves to setup about six seconds
        // later.
        kiosk.sp.addString("active_payment_gateway", "[]")
        (host.activity as MainActivity).fragmentReplace(PaymentList())
        assertTrue(kiosk.until { host.find("no_item") != null })
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is SetupFragment })
    }

    @Test
    fun theAddMoneyPanelTakesTheWalletAndTheChosenAmounts() {
        toPaymentList()
        // The add money figure starts at the order total of 70. Ticking the wallet box takes off
        // the 10 balance, giving 60. add_50 adds 50, giving 110, and typing 5 as an own amount
        // gives 115, so the typed amount adds to the chosen ones instead of replacing them.
        assertEquals("70", kiosk.text("add_money"))
        assertEquals("Use \u20B910.0 from Tiny Wallet", kiosk.text("wallet_checkbox"))
        host.tap("wallet_checkbox")
        assertEquals("60", kiosk.text("add_money"))
        host.tap("add_50")
        assertEquals("110", kiosk.text("add_money"))
        host.type("add_own_amt", "5")
        assertEquals("115", kiosk.text("add_money"))
    }

    @Test
    fun thePaytmQrStaysPendingUntilPaidAndTimesOutUnpaid() {
        toPaymentList()
        host.tap("Paytm")
        assertTrue(kiosk.until { kiosk.visible() is Paytm && kiosk.sp.getString("payment_type") == "paytm" })
        // A request to PaytmStatus in the log shows that the QR screen has started checking the
        // payment.
        assertTrue(kiosk.until { StandIn.log.any { it.contains("/v2/PaytmStatus") } })
        // After 121 seconds with the order still unpaid, the QR screen ends: the list comes back
        // and StandIn records a Paytm timeout.
        kiosk.later(121)
        assertTrue(kiosk.until { kiosk.visible() is PaymentList && StandIn.data.has("paytm_timeouts") })
        host.tap("Paytm")
        assertTrue(kiosk.until { kiosk.visible() is Paytm })
        // After the order is marked paid, the kiosk moves on to PickProductFragment within six
        // seconds.
        paid()
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
    }

    @Test
    fun eachUpiAppGetsItsQrAndAPaidOneOpensTheDoor() {
        toPaymentList()
        // Google Pay opens UpiFragment, requests a QR from phonepeQR and stores googlepay as
        // payment_selected; BHIM later opens the same fragment with bhim stored.
        host.tap("Google Pay")
        assertTrue(kiosk.until { kiosk.visible() is UpiFragment && StandIn.log.any { it.contains("/phonepeQR") } })
        assertEquals("googlepay", kiosk.sp.getString("payment_selected"))
        kiosk.later(121)
        assertTrue(kiosk.until { kiosk.visible() is PaymentList && StandIn.data.has("upi_timeouts") })
        host.tap("BHIM")
        assertTrue(kiosk.until { kiosk.visible() is UpiFragment && kiosk.sp.getString("payment_selected") == "bhim" })
        paid()
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
    }

    @Test
    fun thePaytmWalletIsLinkedByItsOtp() {
        toPaymentList()
        // The user starts out as new for Paytm, and once the right OTP has been entered, StandIn
        // holds repeat as her paytm_wallet.
        assertEquals("new", kiosk.sp.getString("user_paytm_eligibility"))
        host.tap("Paytm Wallet")
        assertTrue(kiosk.until { kiosk.visible() is PaytmWallet && kiosk.text("wallet_msg") == "Enter the OTP sent to 9876511111" })
        // A wrong OTP only raises a toast and leaves the screen open, so the second try below
        // happens on the same screen.
        host.type("wallet_otp", "0000")
        host.tap("wallet_verify")
        assertTrue(kiosk.until { ShadowToast.getTextOfLatestToast() == "Invalid OTP. Try again" })
        // The right OTP is read from StandIn's record of the user.
        host.type("wallet_otp", StandIn.user("9876511111").getString("paytm_otp"))
        host.tap("wallet_verify")
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
        assertEquals("repeat", StandIn.user("9876511111").getString("paytm_wallet"))
    }

    @Test
    fun theCardPageEndsAsTheGatewaySays() {
        toPaymentList()
        host.tap("Sodexo")
        // The test waits until the card WebView has loaded a URL. The gateway's final redirect is
        // then delivered by calling the WebViewClient's shouldOverrideUrlLoading directly, because
        // Robolectric does not load real pages.
        assertTrue(kiosk.until { kiosk.visible() is CardFragment && shadowOf(host.find("card_web") as WebView).lastLoadedUrl != null })
        assertTrue(shadowOf(host.find("card_web") as WebView).lastLoadedUrl.startsWith("https://pay.example/card/"))
        val web = host.find("card_web") as WebView
        // A done URL with status AUTHORIZATION_FAILED returns to the list and leaves a
        // card_captures entry in StandIn. CHARGED on the credit/debit card row goes on to the pick
        // screen, so the page ends by the status in that URL.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://pay.example/card/done?status=AUTHORIZATION_FAILED")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList && StandIn.data.has("card_captures") })
        host.tap("Credit / Debit card")
        assertTrue(kiosk.until { kiosk.visible() is CardFragment })
        val card = host.find("card_web") as WebView
        shadowOf(card).webViewClient.shouldOverrideUrlLoading(card, "https://pay.example/card/done?status=CHARGED")
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
    }

    @Test
    fun lazyPayTakesTheTermsAndAnOtpAndTheDebitIsDeclinedUnpaid() {
        toPaymentList()
        host.tap("LazyPay")
        // LazyPay first shows a terms dialog; button1 is its positive button, and tapping it opens
        // the OTP screen.
        assertTrue(kiosk.until { host.dialog != null })
        host.tap("button1")
        assertTrue(kiosk.until { kiosk.visible() is lazyPayOtp && kiosk.text("wallet_msg") == "Enter the LazyPay OTP sent to 9876511111" })
        host.type("wallet_otp", StandIn.user("9876511111").getString("lazypay_otp"))
        host.tap("wallet_verify")
        // The first debit is declined because the order is not marked paid. The second round marks
        // it paid before the OTP is sent and reaches the pick screen.
        assertTrue(kiosk.until { kiosk.visible() is PaymentList && ShadowToast.getTextOfLatestToast() == "LazyPay payment failed" })
        host.tap("LazyPay")
        assertTrue(kiosk.until { host.dialog != null })
        host.tap("button1")
        assertTrue(kiosk.until { kiosk.visible() is lazyPayOtp && kiosk.text("wallet_msg") == "Enter the LazyPay OTP sent to 9876511111" })
        paid()
        host.type("wallet_otp", StandIn.user("9876511111").getString("lazypay_otp"))
        host.tap("wallet_verify")
        assertTrue(kiosk.until { kiosk.visible() is PickProductFragment })
    }

    @Test
    fun theOlaLinkLeadsToADebitThatFailsUnpaid() {
        toPaymentList()
        host.tap("Ola Money Postpaid")
        assertTrue(kiosk.until { host.find("ola_web") != null })
        val web = host.find("ola_web") as WebView
        // The linking page is opened in a WebView with the user's phone number in its query.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://pay.example/v1/lc/ola/eligibility/?phone=9876511111"))
        // Calling onPageFinished with the callback URL and status linked ends the linking. The app
        // then requests OlaDebitAmt, and because the order is unpaid, the debit message reports
        // the failure.
        shadowOf(web).webViewClient.onPageFinished(web, "https://pay.example/v1/lc/ola/callback/?status=linked")
        assertTrue(kiosk.until { kiosk.text("debit_msg") == "Transaction Failed\nPlease restart the payment process" })
        assertTrue(StandIn.log.any { it.contains("/OlaDebitAmt") })
        // Six seconds after the failure message, the list returns with the Ola row still in it.
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is PaymentList && host.find("Ola Money Postpaid") != null })
        // a debit request that fails on the network
        val list = kiosk.visible() as PaymentList
        // handleError is called directly on a new PaymentModel bound to the shown list, with a
        // timeout for the OlaDebitAmt URL built from PI_URL. The list must then show the same text
        // as for a declined debit.
        PaymentModel(host.app, list).handleError("timeout", kiosk.sp.getString("PI_URL") + "/OlaDebitAmt")
        assertTrue(kiosk.until { list.view!!.findViewById<TextView>(R.id.debit_msg).text == "Transaction Failed\nPlease restart the payment process" })
    }

    @Test
    fun aGiftCardOnTheReaderIsNotEligibleUnpaid() {
        toPaymentList()
        host.tap("Gift card")
        assertTrue(kiosk.until { kiosk.visible() is ScanCardFragment })
        // tapCard puts the gift card's id on the reader; the card cannot pay, and four seconds
        // later the list is back.
        StandIn.tapCard("GIFT-0001")
        assertTrue(kiosk.until { kiosk.text("scan_msg") == "This card cannot pay for your order" })
        kiosk.later(4)
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
    }

    @Test
    fun razorpayAnswersAPaymentErrorAndTheListComesBack() {
        toPaymentList()
        host.tap("Razorpay")
        assertTrue(kiosk.until { kiosk.visible() is Razorpay && kiosk.text("timeout_text1") == "Payment failed" })
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        // The second visit checks what happens when the failure screen is left before its
        // six-second countdown runs out.
        host.tap("Razorpay")
        assertTrue(kiosk.until { kiosk.visible() is Razorpay && kiosk.text("timeout_text1") == "Payment failed" })
        kiosk.leaveForLogin() // left before its countdown ends
        kiosk.later(6)
        assertFalse(kiosk.visible() is PaymentList) // its countdown did not move on
    }

    @Test
    fun aPaytmQrAnswerThatBreaksOffIsReported() {
        toPaymentList()
        host.tap("Paytm")
        assertTrue(kiosk.until { kiosk.visible() is Paytm && kiosk.sp.getString("payment_type") == "paytm" })
        val url = kiosk.sp.getString("PI_URL") + "/PaytmQR"
        // A broken answer to the PaytmQR request is handed straight to a new PaytmModel for the
        // shown Paytm screen, and its heading must then say that the QR could not be made.
        PaytmModel(host.app, kiosk.visible() as Paytm).handleResponse(kiosk.brokenAnswer(url), url)
        assertTrue(kiosk.until { kiosk.text("qr_heading") == "Unable to create the Paytm QR" })
    }

    @Test
    fun theOwnWalletTooShortShowsTheNetworkErrorScreenThenSetup() {
        toPaymentList()
        // Tapping the own wallet with 10 against a total of 70 leads to the network error screen
        // and, six seconds later, to setup; the balance is still 10 afterwards.
        host.tap("Tiny Wallet (\u20B910)")
        assertTrue(kiosk.until { kiosk.text("error_text1") == "Unable to reach the payment service" })
        kiosk.later(6)
        assertTrue(kiosk.until { kiosk.visible() is SetupFragment })
        assertEquals(10.0, StandIn.user("9876511111").getDouble("wallet_balance"), 0.001)
    }
}
