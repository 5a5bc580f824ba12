package com.meltevia.loadcell

import android.support.v7.widget.RecyclerView
import android.view.View
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.Otp.view.PhoneFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.stubs.StandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Products, cart, paying with the own wallet, the vend and the bill. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PurchaseTest {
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

    @Test
    fun theDoorsProductsAreShownWithTheOutOfStockOnesGreyed() {
        toProducts()
        assertEquals(View.VISIBLE, card("Cookies").findViewById<View>(R.id.blur_effect).visibility)
        assertEquals(View.GONE, card("Sandwich").findViewById<View>(R.id.blur_effect).visibility)
        assertEquals(2, (host.find("list_doors") as RecyclerView).childCount)
    }

    @Test
    fun aDisabledDoorIsShownDisabled() {
        kiosk.startConfigured {
            StandIn.data.put("banners", JSONArray())
            StandIn.data.getJSONArray("doors").getJSONObject(1).put("enabled", false)
        }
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
        assertEquals("1 items", kiosk.text("item_count"))
        assertEquals("Total Rs.30", kiosk.text("bill_amount"))
        val picker = card("Orange juice").findViewById<android.view.ViewGroup>(R.id.units_number)
        picker.getChildAt(2).performClick() // +
        assertEquals("Total Rs.70", kiosk.text("bill_amount"))
        picker.getChildAt(0).performClick() // -
        assertEquals("Total Rs.30", kiosk.text("bill_amount"))
        assertEquals("1", kiosk.text("cart_count"))
    }

    @Test
    fun theCartIsPricedByTheMachineAndTheOwnWalletPaysForTheVendAndTheBill() {
        toProducts()
        card("Orange juice").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        assertTrue(kiosk.until { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.30" })
        assertEquals("- Rs.10", kiosk.text("offer_amount"))
        host.tap("pay_now")
        assertTrue(kiosk.until(30.0) { kiosk.visible() is ProposedItemBillingFragment && kiosk.text("bill_total") == "Total Rs.30.0" })
        assertEquals("Orange juice", kiosk.text("list_product_name"))
        assertEquals(470.0, StandIn.user("9876543210").getDouble("wallet_balance"), 0.001)
        assertEquals(4, StandIn.data.getJSONArray("products").getJSONObject(0).getInt("quantity"))
    }

    @Test
    fun aShortWalletLeadsToTheOtherPaymentMethods() {
        toProducts("9876511111", "1111")
        card("Sandwich").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
        assertTrue(kiosk.until { kiosk.visible() is CartFragment && kiosk.text("total_invoice_amount") == "Rs.70" })
        assertTrue(host.find("change_payment") == null)
        host.tap("pay_now")
        assertTrue(kiosk.until { kiosk.visible() is PaymentList })
        assertEquals(10.0, StandIn.user("9876511111").getDouble("wallet_balance"), 0.001)
    }

    @Test
    fun withTheProductLandingThePhoneIsAskedAfterTheCart() {
        kiosk.startConfigured {
            StandIn.data.put("banners", JSONArray())
            StandIn.data.getJSONObject("tab_config").put("landing_page", "product")
        }
        assertTrue(kiosk.until { host.find("product_title") != null })
        card("Sandwich").findViewById<View>(R.id.units_add).performClick()
        host.tap("move_to_cart")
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
