/*
 * Covers the shopping path from the product list to the vend and the bill, driven through
 * Robolectric against the StandIn service. toProducts starts a configured kiosk and logs in an
 * MPIN user. juiceInTheCart builds on it to reach a cart priced at 30, and the tests go on to door
 * selection, the pick screen, the bill, failed product loads and the product-first landing. Some
 * tests build models directly and feed them broken or late answers, to check what a screen does
 * when a request fails or arrives after it was left. StandIn.log shows which requests were made,
 * and StandIn.data shows the stock and wallet after a purchase.
 */
package com.meltevia.loadcell

import android.speech.tts.TextToSpeech
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.Otp.view.PhoneFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.product.model.ProductModel
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.CartFragmentTimer
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.Utils.services.FileHandler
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
import org.robolectric.shadows.ShadowTextToSpeech
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** Products, cart, paying with the own wallet, the vend and the bill. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PurchaseTest {
    /**
     * Each test gets a new Kiosk, which close() shuts after the test.
     */
    private val kiosk = Kiosk()
    private val host = kiosk.host

    @After
    fun close() = kiosk.close()

    /** Logs in with the MPIN user (offer: the first juice at 30) and waits for the products. */
    private fun toProducts(number: String = "9876543210", pin: String = "4321") {
        kiosk.startConfigured { StandIn.data.put("banners", JSONArray()) }
        kiosk.mpinLogin(number, pin)
    }

    private fun card(name: String) = kiosk.productCard(name)

    /** One orange juice (30 with the offer) in the cart, priced by the machine. */
    private fun juiceInTheCart() {
        toProducts()
        card("Orange juice").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        // The total is read after the cart has priced the order, so 30 already has the offer taken
        // off: 40 for the juice less the 10 shown as offer_amount.
        assertTrue(kiosk.until { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.30" })
    }

    @Test
    fun theDoorsProductsAreShownWithTheOutOfStockOnesGreyed() {
        toProducts()
        // blur_effect is visible on an out-of-stock card such as Cookies and gone on one in stock
        // such as Sandwich.
        assertEquals(View.VISIBLE, card("Cookies").findViewById<View>(R.id.blur_effect).visibility)
        assertEquals(View.GONE, card("Sandwich").findViewById<View>(R.id.blur_effect).visibility)
        assertEquals(2, (host.find("list_doors") as RecyclerView).childCount)
        // cached product images are named by the whole MD5 of their address
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonUtil.md5("a"))
    }

    @Test
    fun aDisabledDoorIsShownDisabled() {
        // The second door is turned off in StandIn before start-up, and tapping it shows the
        // disabled message.
        kiosk.startConfigured {
            StandIn.data.put("banners", JSONArray())
            StandIn.data.getJSONArray("doors").getJSONObject(1).put("enabled", false)
        }
        // Only logs in, since startConfigured has already run with the changed doors.
        toProductsAgain()
        val doors = host.find("list_doors") as RecyclerView
        doors.getChildAt(1).findViewById<View>(R.id.door_text).performClick()
        host.step()
        assertEquals("Door 2 is disabled, Continue \nshopping through other doors", kiosk.text("error_text3"))
    }

    private fun toProductsAgain() = kiosk.mpinLogin("9876543210", "4321")

    @Test
    fun addingAndPickingCountTheItemsWithTheOfferOnTheFirstUnit() {
        toProducts()
        card("Orange juice").findViewById<View>(R.id.units_add).performClick()
        // One juice costs 30 with the offer. The picker's + child adds a second unit at the full
        // 40, giving 70, and - brings it back to 30, so the offer covers only the first unit.
        assertEquals("1 items", kiosk.text("item_count"))
        assertEquals("Total Rs.30", kiosk.text("bill_amount"))
        val picker = card("Orange juice").findViewById<android.view.ViewGroup>(R.id.units_number)
        picker.getChildAt(2).performClick() // +
        assertEquals("Total Rs.70", kiosk.text("bill_amount"))
        picker.getChildAt(0).performClick() // -
        assertEquals("Total Rs.30", kiosk.text("bill_amount"))
        assertEquals("1", kiosk.text("cart_count"))
        picker.getChildAt(0).performClick() // - to none, then the door is shown again
        (host.find("list_doors") as RecyclerView).getChildAt(1).findViewById<View>(R.id.door_text).performClick()
        host.step()
        (host.find("list_doors") as RecyclerView).getChildAt(0).findViewById<View>(R.id.door_text).performClick()
        host.step()
        assertEquals(View.VISIBLE, card("Orange juice").findViewById<View>(R.id.units_add).visibility)
    }

    @Test
    fun theCartIsPricedByTheMachineAndTheOwnWalletPaysForTheVendAndTheBill() {
        juiceInTheCart()
        assertEquals("- Rs.10", kiosk.text("offer_amount"))
        host.tap("pay_now")
        // The own wallet pays without going through the payment list; up to 30 seconds are allowed
        // to reach the bill screen.
        assertTrue(kiosk.until(30.0) { kiosk.visible() is ProposedItemBillingFragment && kiosk.text("bill_total") == "Total Rs.30.0" })
        assertEquals("Orange juice", kiosk.text("list_product_name"))
        // The wallet has been charged 30 and stands at 470, and the first product's stock stands
        // at 4.
        assertEquals(470.0, StandIn.user("9876543210").getDouble("wallet_balance"), 0.001)
        assertEquals(4, StandIn.data.getJSONArray("products").getJSONObject(0).getInt("quantity"))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) // the pick screen's
        // onInit is called by hand with SUCCESS, and the completion message must then have been
        // spoken exactly once.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(1, speech.spokenTextList.count { it == "Transaction completed" })
        // a refund's answer is logged
        ItemBillingModel(host.app, kiosk.visible() as ProposedItemBillingFragment).upiRefund(JSONObject())
        // The refund answer lands in EVENT_LOG.txt under FileHandler's directory with the
        // EV^UPI_REFUND_RESPONSE tag.
        assertTrue(kiosk.until { File(FileHandler.directory, "EVENT_LOG.txt").readText().contains("EV^UPI_REFUND_RESPONSE") })
    }

    @Test
    fun leavingThePickScreenEarlyDropsItsDoorCheck() {
        juiceInTheCart()
        host.tap("pay_now")
        assertTrue(kiosk.until(20.0) { kiosk.visible() is PickProductFragment })
        val pick = kiosk.visible() as PickProductFragment
        // The door's answer is delivered by calling updateDoorOpenResponse with True directly, and
        // the door line then ends in is open.
        pick.updateDoorOpenResponse("True")
        assertTrue(pick.view!!.findViewById<TextView>(R.id.door_tv).text.endsWith(" is open"))
        kiosk.leaveForLogin()
        kiosk.later(9) // the door is checked 8 s after it opens
        // Once the screen has been left, the door check that would follow is dropped, so no
        // isDoorClosed request shows up in the log.
        assertTrue(StandIn.log.none { it.contains("/isDoorClosed") })
    }

    @Test
    fun aProductListThatBreaksOffShowsTheErrorAndReloads() {
        toProducts()
        val list = kiosk.visible() as ProductListFragment
        val url = kiosk.sp.getString("PI_URL") + "/getMachineProducts"
        // A broken answer to getMachineProducts, handed to a ProductModel for the shown list,
        // brings up the error screen. Try again must then build a new ProductListFragment instead
        // of reusing the old one.
        ProductModel(host.app, list).handleResponse(kiosk.brokenAnswer(url), url)
        assertTrue(kiosk.until { kiosk.text("error_text1") == "We are still serving our personal best." })
        host.tap("error_tryagain")
        assertTrue(kiosk.until { kiosk.visible() is ProductListFragment && kiosk.visible() !== list && host.find("product_title") != null })
        kiosk.later(11) // the old screen would have reloaded itself after 10 s
        // the cart's order failed, and the customer leaves before the error goes
        kiosk.sp.addBoolean("initTxn", false)
        val left = kiosk.visible() as ProductListFragment
        CartFragmentTimer(left, 1000, 1000).onFinish()
        assertTrue(kiosk.text("error_text1")!!.startsWith("Sorry, there was a problem creating your order."))
        kiosk.leaveForLogin()
        kiosk.later(4)
        assertFalse(kiosk.visible() is ProductListFragment) // no fresh product list replaced it
        // an answer of the list that was left arrives late
        ProductModel(host.app, left).handleResponse(OkHttpClient().newCall(Request.Builder().url(url).build()).execute(), url)
        kiosk.later(1)
        assertFalse(kiosk.visible() is ProductListFragment)
    }

    @Test
    fun aShortWalletLeadsToTheOtherPaymentMethods() {
        toProducts("9876511111", "1111")
        card("Sandwich").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        assertTrue(kiosk.until { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.70" })
        // With 10 in her wallet against a total of 70, the cart offers no change_payment, pay_now
        // leads to the payment list and the wallet is left at 10.
        assertTrue(host.find("change_payment") == null)
        host.tap("pay_now")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        assertEquals(10.0, StandIn.user("9876511111").getDouble("wallet_balance"), 0.001)
    }

    @Test
    fun withTheProductLandingThePhoneIsAskedAfterTheCart() {
        kiosk.startConfigured {
            StandIn.data.put("banners", JSONArray())
            // A landing_page of product starts the kiosk on the products without a login.
            StandIn.data.getJSONObject("tab_config").put("landing_page", "product")
        }
        assertTrue(kiosk.until { host.find("product_title") != null })
        card("Sandwich").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        // Moving to the cart without a phone number still sends initTransaction and shows no
        // dialog; the phone number is asked for only after pay_now.
        assertTrue(kiosk.until(25.0) { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.70" })
        assertTrue(StandIn.log.any { it.contains("/initTransaction") })
        assertTrue(host.dialog == null)
        host.tap("pay_now")
        assertTrue(kiosk.until { kiosk.visible() is PhoneFragment })
        host.type("phoneNo", "9123456789")
        host.tap("submitPhoneNo")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        assertEquals("Amount Payable : \u20B9 70", kiosk.text("amount_payable_tv"))
    }
}
