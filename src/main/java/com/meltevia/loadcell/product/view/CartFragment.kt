/*
 * Shows the order summary for the chosen products, prices it, and hands off to payment. On setup
 * it reads the saved selection, offers and balance figures from shared preferences and rebuilds an
 * in-memory product map. It then asks the cart model to price the order. The reply arrives in
 * updateCartData, and when that reply is unusable or rejected, showLocalCart prices the same map
 * locally. Both paths fill skusList and the invoice and bill totals; setAmountFields then decides
 * whether the wallet can cover the order, and an adapter binds the rows. A 60-second timer returns
 * the user to the landing screen, and getOrderList writes the selection back to preferences before
 * each request or navigation.
 */
package com.meltevia.loadcell.product.view

import android.app.AlertDialog
import android.os.Build
import android.os.CountDownTimer
import android.support.v4.text.HtmlCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Otp.view.PhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.PaymentLists
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.CartModel
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.util.Collections

import kotlinx.android.synthetic.main.cart_product_item.view.*
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Implements both the payment and the cart callback interfaces, so replies from paymentModel and
 * cartModel land on methods of this fragment. Most handlers post their UI work through
 * runOnUiThread so they can be called from any thread.
 */
class CartFragment : BaseFragment(), PaymentPresenter, CartPresenter {

    override fun setLayoutId(): Int {
        return R.layout.fragment_cart
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    private lateinit var cartModel: CartModel
    private lateinit var paymentModel: PaymentModel
    lateinit var sp: SharedPreferenceHelper
    /**
     * Inactivity timer created in initVariables. getCartData cancels and restarts it, and the pay,
     * change-payment, add-more and back actions cancel it before leaving the screen.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Five-second timer that counts down the wallet failure message before hiding it.
     */
    private var errorTimer: CountDownTimer? = null
    /**
     * Set from the stored gateway list by getPaymentList and read by checkEligibility to decide
     * which eligibility calls to start.
     */
    var qwikcilverCheck: Boolean = false
    var olaCheck: Boolean = false
    var lazypayCheck: Boolean = false
    private var offerList = ArrayList<Offers>()
    /**
     * True only when setAmountFields finds that balance plus threshold covers the invoice; pay_now
     * then pays from the wallet instead of opening the payment choice.
     */
    private var payNeuuWallet: Boolean = false
    private var adapter: CommonRecyclerAdapter<Skus>? = null
    private lateinit var alertDialog: AlertDialog.Builder
    var totalCount: Int = 0
    /**
     * Rows shown in the cart. updateCartData, showLocalCart and getOrderList each replace it; the
     * two local paths keep only rows with a quantity above zero.
     */
    private var skusList: ArrayList<Skus>? = null
    /**
     * A negative balance means money owed: initVariables turns it into pendingAmt, which
     * setAmountFields adds to the amount due.
     */
    private var walletBalance: Double = 0.0
    private var postWalletBalance: Double = 0.0
    /**
     * Credit allowed beyond the balance; setAmountFields adds it to walletBalance to get the
     * amount the wallet can spend.
     */
    private var threshold: Double = 0.0
    private var pendingAmt: Double = 0.0
    private var totalAmount: Double = 0.0
    /**
     * Selection as JSON. It is loaded from preferences in initVariables, then regenerated from map
     * through Gson by getOrderList and showLocalCart.
     */
    var selectedJarray = JSONArray()
    var productList: ArrayList<ProductItem> = ArrayList<ProductItem>()
    /**
     * Selected products keyed "tray_id,sku_id", e.g. "2,15"; a later entry with the same tray and
     * SKU replaces the earlier one. getOrderList and showLocalCart read only this map, so it is
     * the source for both requests and local pricing.
     */
    private var map = HashMap<String, ProductItem>()
    /**
     * Amount after offers, while billAmount is the amount before them (in the local path, the sum
     * of MRPs). Their difference is the discount shown in the offer row.
     */
    var invoiceAmount: Double = 0.0
    var billAmount: Double = 0.0
    private var productDetails: ProductDetails? = null
    private var alertCreate: AlertDialog? = null
    /**
     * Server SKUs keyed "tray_id,skuid,unit_price", e.g. "2,15,30.0"; rebuilt on each accepted
     * reply in updateCartData.
     */
    private var skuMap = HashMap<String, Skus>()
    /**
     * Offers keyed by their sku_id string. The row binders look each row up with skuid.toString(),
     * so a key only matches when it has that plain integer form.
     */
    private val offerKeys = HashMap<String, Offers>()
    /**
     * At most one decimal place and no grouping: 12.34 formats as "12.3" and 5.0 as "5".
     */
    private var df = DecimalFormat("###.#")
    /**
     * Distinct door ids of rows with a quantity above zero; getOrderList sorts the list and stores
     * it as doors_to_open.
     */
    private var doorList = ArrayList<Int>()
    /**
     * Parsed tab_config. Its landing_page value picks where a timeout, an empty cart and checkout
     * lead.
     */
    var tabConfig = JSONObject()

    private var payments = ArrayList<PaymentLists>()

    override fun initVariables(view: View) {
        // Every preference read and write in this fragment goes through this one store.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Order Summary"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        hideNavigation()

        // An absent or malformed config leaves an empty object. optString("landing_page") then
        // returns an empty string, so every landing-page check takes the non-product branch.
        tabConfig = try{
            JSONObject(sp.getString("tab_config"))
        }catch (e : Exception){
            JSONObject()
        }
        // Back stops the timer so it cannot fire after leaving, persists the current selection
        // through getOrderList, and sets keep_order_data before returning to the product list.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            hideNavigation()
            countDownTimer!!.cancel()

            getOrderList()
            sp.addBoolean("keep_order_data", true)
            //PRODUCT - CART_BACK_PRESSED
            EventLogger.addEvent(context!!, Event.CART_BACK_PRESSED, HashMap())
            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
        }

        //PRODUCT - CART_PAGE_LOADED
        EventLogger.addEvent(context!!, Event.CART_PAGE_LOADED, HashMap())

        // Sixty seconds, with a one-second tick that does nothing. Only onFinish matters: it
        // clears any error view and replaces this screen with the product list or the OTP screen,
        // depending on landing_page.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                Timber.d("countDownTimer: Reset UI");
                //PRODUCT - CART_TIMEOUT
                EventLogger.addEvent(context!!, Event.CART_TIMEOUT, HashMap())
                (activity!! as MainActivity).hideError()
                if(tabConfig.optString("landing_page") == "product") {
                    (activity!! as MainActivity).fragmentReplace(ProductListFragment())
                }else{
                    (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                }
            }
        }.start()

        // Same hand-back as the toolbar back button, but posted to the UI thread and without the
        // event log.
        requireView().findViewById<TextView>(R.id.add_more_item).setOnClickListener {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }

            activity!!.runOnUiThread {
                hideNavigation()
                getOrderList()
                sp.addBoolean("keep_order_data", true)
                (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            }
        }

        // With no items counted it only shows a warning. Otherwise it stops the timer and saves
        // the selection, then payNeuuWallet, as last set by setAmountFields, chooses between
        // wallet payment and the payment choice.
        requireView().findViewById<TextView>(R.id.pay_now).setOnClickListener {
            if(totalCount > 0) {
                countDownTimer!!.cancel()
                getOrderList()
                if (payNeuuWallet) {
                    walletPay()
                } else {
                    checkEligibility()
                }
            }else{
                Toast.makeText(
                    context!!,
                    "Please select some items to initiate payment.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Visible only when the wallet can cover the order. It lets the user skip the wallet and
        // go to the payment choice instead.
        requireView().findViewById<LinearLayout>(R.id.change_payment).setOnClickListener {
            if(totalCount > 0) {
                countDownTimer!!.cancel()

                getOrderList()
                checkEligibility()
            }else{
                Toast.makeText(
                    context!!,
                    "Please select some items to initiate payment.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Both models receive this fragment as their callback, so their results come back to the
        // override methods below.
        paymentModel = PaymentModel(view.context, this)
        cartModel = CartModel(view.context, this)
        // If any stored value is missing or unparsable, the rest of this block is skipped and an
        // error dialog is shown. The fields not yet read keep their defaults of zero and an empty
        // array.
        try {
            selectedJarray = JSONArray(sp.getString("selected_product_list"))
            totalCount = sp.getInt("total_count")
            invoiceAmount = sp.getString("calculated_price").toDouble()
            billAmount = sp.getString("total_bill_amount").toDouble()
            // No balance is fetched before the cart for a user not known yet (product landing).
            walletBalance = sp.getString("wallet_balance").toDoubleOrNull() ?: 0.0
            threshold = sp.getString("post_paid_threshold").toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            showErrorToast("Error getting cart data.Please try again later.")
        }

        // Example: a balance of -40.0 gives a pendingAmt of 40.0, and any balance of zero or more
        // gives 0.0.
        pendingAmt = if (walletBalance < 0)
            -1 * walletBalance
        else
        //No pending amount
            0.0

        // Order matters here. Offers must be loaded before the adapters bind. getSelectedProductList
        // must fill map before getCartData, whose getOrderList builds the request from map.
        getOffers()
        getSelectedProductList()
        getCartData()
    }

    /**
     * Asks the cart model to use the wallet gateway; the result comes back through
     * updatePaymentGateway or handlePaymentGatewayError.
     */
    private fun walletPay() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                cartModel.sendPaymentGateway("neuu_wallet")
            }
        })
    }

    /**
     * Handles the wallet gateway reply. A true status may start the camera and then moves on to
     * PickProductFragment. A false status, a missing key or unparsable text shows the failure
     * message instead.
     */
    override fun updatePaymentGateway(res: String?) {
        try {
            Timber.d("sendPaymentGateway response - $res")
            val paymentResponse = JSONObject(res)
            val status = paymentResponse.getBoolean("status")
            if (status) {
                val session_id = sp.getString("session_id")
                // start_cam records the last session that started the camera, so it is started
                // once per session id even if this reply repeats. The id is written before
                // startCamera is called, on the background thread, and ids of one character or
                // less are skipped.
                if (session_id.length > 1) {
                    if (sp.getString("start_cam") != session_id) {
                        doAsync {
                            try {
                                sp.addString("start_cam", session_id)
                                paymentModel.startCamera()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // The fragment may already be detached when the reply arrives; in that case
                // navigation is skipped.
                if(activity!=null) {
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            cancelTimers()
                            //PRODUCT - NEUU_WALLET_SELECTED
                            EventLogger.addEvent(
                                context!!,
                                Event.NEUU_WALLET_SELECTED,
                                HashMap()
                            )
                            (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                        }
                    })
                }
            } else {
                handlePaymentGatewayError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handlePaymentGatewayError()
        }
    }

    /**
     * Shows the activity's error view with a wallet failure text and hides the second line and the
     * retry button. It then runs errorTimer, which counts down and hides the view again. Each view
     * is looked up and null-checked before use.
     */
    override fun handlePaymentGatewayError() {

        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                (activity!! as MainActivity).showError()
                if(activity != null && activity!!.findViewById<TextView>(R.id.error_text1)!=null)
                activity!!.findViewById<TextView>(R.id.error_text1).visibility = View.VISIBLE
                if(activity != null && activity!!.findViewById<TextView>(R.id.error_text1)!=null)
                activity!!.findViewById<TextView>(R.id.error_text1).text =
                    "Sorry! Payment through Neuu wallet failed.\n Try other Payment methods."
                if(activity != null && activity!!.findViewById<TextView>(R.id.error_text2)!=null)
                activity!!.findViewById<TextView>(R.id.error_text2).visibility = View.INVISIBLE

                if(activity != null && activity!!.findViewById<TextView>(R.id.error_timer)!=null)
                activity!!.findViewById<TextView>(R.id.error_timer).visibility = View.VISIBLE
                if(activity != null && activity!!.findViewById<Button>(R.id.error_tryagain)!=null)
                activity!!.findViewById<Button>(R.id.error_tryagain).visibility = View.INVISIBLE
                if(activity != null && activity!!.findViewById<ImageView>(R.id.error_img)!=null)
                activity!!.findViewById<ImageView>(R.id.error_img)
                    .setBackground(resources.getDrawable(R.drawable.empty_verification_failed, null))

                // Five seconds, ticking every second; with 3200 ms left the text reads "Resetting
                // in  00:03".
                errorTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val strSec = String.format("%02d", millisUntilFinished / 1000)
                        if(activity != null && activity!!.findViewById<TextView>(R.id.error_timer)!=null)
                        activity!!.findViewById<TextView>(R.id.error_timer).text = "Resetting in  00:$strSec"
                    }

                    override fun onFinish() {
                        (activity!! as MainActivity).hideError()
                    }
                }.start()
            }
        })

    }

    /**
     * Puts the screen into its loading state, disables pay_now until showCartData enables it
     * again, and restarts the inactivity timer so a full 60 seconds count from this request.
     * getOrderList runs first, so productDetails reflects map before its text is sent.
     */
    fun getCartData() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                countDownTimer!!.cancel()
                countDownTimer!!.start()
                requireView().findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.cart_top_bar).visibility =
                    View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.cart_container_loader).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.pay_now).isEnabled = false

                getOrderList()
                cartModel.getCartData(productDetails.toString())
            }
        })
    }

    /**
     * Reverses the loading state set by getCartData. The offer row stays hidden here, and
     * setAmountFields decides whether to show it, so setAmountFields must run after this method.
     */
    private fun showCartData() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                requireView().findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.cart_top_bar).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.cart_container_loader).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.pay_now).isEnabled = true
            }
        })
    }

    /**
     * Refreshes the gateway flags from preferences first, so the checks below use the stored
     * configuration. It then starts each enabled check with billAmount as text (120.0 becomes
     * "120.0") and navigates by landing_page without waiting for any result.
     */
    private fun checkEligibility() {
        getPaymentList()

        if (olaCheck)
            (activity!! as MainActivity).checkOlaEligibility(billAmount.toString())
        if (lazypayCheck)
            (activity!! as MainActivity).checkLpEligibility(billAmount.toString())
        if (qwikcilverCheck)
            (activity!! as MainActivity).qwikcilverInitiate()

        if(tabConfig.optString("landing_page") == "product") {
            (activity!! as MainActivity).fragmentReplace(PhoneFragment())
        }else {
            (activity!! as MainActivity).fragmentReplace(PaymentList())
        }
    }

    /**
     * Walks each group's payments array and compares every payment's name with three fixed names.
     * On a match it sets that flag, true only when active is 1; other names are ignored. An empty
     * stored value skips the walk. A missing key or bad JSON stops the walk and keeps any flags
     * already set.
     */
    private fun getPaymentList() {
        if (sp.getString("active_payment_gateway") != "")
            try {
                val tempList = sp.getString("active_payment_gateway")
                val list = JSONArray(tempList)
                if (list.length() != 0)
                    for (i in 0 until list.length()) {
                        val group = list.getJSONObject(i)
                        val paymentArray = group.getJSONArray("payments")
                        for (j in 0 until paymentArray.length()) {
                            val payment = paymentArray.getJSONObject(j)
                            val active = payment.getInt("active") == 1
                            if (payment.getString("name") == "Qwikcilver")
                                qwikcilverCheck = active
                            else
                                if (payment.getString("name") == "Ola")
                                    olaCheck = active
                                else
                                    if (payment.getString("name") == "LazyPay")
                                        lazypayCheck = active
                        }
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    /**
     * Fills the totals, the pending-amount row and the wallet option from invoiceAmount,
     * billAmount, walletBalance, threshold and pendingAmt. As a side effect it sets payNeuuWallet,
     * which pay_now reads.
     */
    private fun setAmountFields() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                requireView().findViewById<TextView>(R.id.total_invoice_amount2).text = resources.getString(R.string.Rs) + df.format(invoiceAmount)
                requireView().findViewById<TextView>(R.id.total_item_selected).text =
                    totalCount.toString()
                // The offer row appears only when the totals differ; e.g. a bill of 120 and an
                // invoice of 100 show 120 and "- 20" with the currency prefix.
                if (billAmount != invoiceAmount) {
                    requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.total_bill_amount).text =
                        resources.getString(R.string.Rs) + df.format(billAmount)
                    requireView().findViewById<TextView>(R.id.offer_amount).text =
                        "- " + resources.getString(R.string.Rs) + df.format(billAmount - invoiceAmount)
                } else
                    requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility =
                        View.GONE

                requireView().findViewById<RelativeLayout>(R.id.pick_payment_layout).visibility = View.GONE
                // Example: threshold 100, balance -40 and invoice 50 give postWalletBalance 10 and
                // totalAmount 90. The pending row then shows 40, and wallet payment is offered
                // with a spendable amount of 60.
                postWalletBalance = (threshold + walletBalance) - invoiceAmount
                totalAmount = invoiceAmount + pendingAmt

                if (pendingAmt > 0.0) {
                    requireView().findViewById<RelativeLayout>(R.id.pending_amt_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.pending_amount).text =
                        resources.getString(R.string.Rs) + df.format(pendingAmt)
                    requireView().findViewById<TextView>(R.id.total_invoice_amount).text =
                        resources.getString(R.string.Rs) + df.format(totalAmount)
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.pending_amt_layout).visibility =
                        View.GONE

                    requireView().findViewById<TextView>(R.id.total_invoice_amount).text =
                        resources.getString(R.string.Rs) + df.format(totalAmount)
                }
                // A negative result means balance plus threshold cannot cover the invoice. The
                // wallet option is then hidden, and pay_now falls back to checkEligibility.
                if (postWalletBalance < 0) {
                    payNeuuWallet = false
                    requireView().findViewById<LinearLayout>(R.id.change_payment).visibility =
                        View.GONE
                } else {
                    payNeuuWallet = true
                    requireView().findViewById<LinearLayout>(R.id.change_payment).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.wallet_change_txt).text =
                        "Pay using\nTiny Wallet (" + resources.getString(R.string.Rs) + df.format(
                            (threshold + walletBalance)
                        ) + ")"
                }

            }
        })
    }

    /**
     * Parses the server's priced cart into skusList and skuMap, takes the totals from the reply,
     * and binds the server adapter. An empty SKU list shows the empty-cart dialog. A rejected
     * reply or any parse failure prices the cart locally instead.
     */
    override fun updateCartData(res: String?) {
        Log.d("cartData res:", res)
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                var response: JSONObject
                try {
                    // When the text does not parse, an empty object is used; its getBoolean("res")
                    // then throws, and the outer catch falls back to showLocalCart.
                    response = JSONObject(res)
                } catch (e: Exception) {
                    try {
                        response = JSONObject()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showLocalCart()
                        return
                    }
                }
                try {
                    // The raw reply is stored as proposed_item_list only when the server accepts
                    // the cart.
                    if (response.getBoolean("res")) {
                        sp.addString("proposed_item_list", res!!)
                        val jArray = response.getJSONArray("skus")
                        skuMap = HashMap()
                        skusList = ArrayList()
                        if (jArray.length() != 0) {

                            for (i in 0 until jArray.length()) {
                                val jObj = jArray.getJSONObject(i)
                                val sku = Skus()
                                sku.name = jObj.optString("name")
                                sku.sku_total = jObj.optDouble("sku_total", 0.0)
                                sku.image_url = jObj.optString("image_url")
                                sku.door_id = jObj.optInt("door_id")
                                sku.qty = jObj.optInt("qty")
                                sku.unit_price = jObj.optDouble("unit_price", 0.0)
                                sku.skuid = jObj.optInt("skuid")
                                sku.tray_id = jObj.optInt("tray_id")
                                sku.desc = jObj.optString("offer_desc")
                                skusList!!.add(sku)
                                skuMap[sku.tray_id.toString() + "," + sku.skuid + "," + sku.unit_price.toString()] = sku
                            }
                            showCartData()
                            invoiceAmount = response.getString("total_amount").toDouble()
                            billAmount = response.getString("bill_amount").toDouble()
                            setAmountFields()
                            setUpProductAdapter()
                        } else {
                            showNoProductToast("Cart is empty. Please add some item.")
                        }
                    } else
                        showLocalCart()
                } catch (e: Exception) {
                    e.printStackTrace()
                    showLocalCart()
                }

            }
        })
    }


    /**
     * Prices the cart from map alone. It rebuilds selectedJarray, skusList and doorList, sums
     * billAmount from MRPs and invoiceAmount from selling prices, and stores the result as
     * proposed_item_list. It then shows the rows through the local adapter, or the empty-cart
     * dialog when no row has a quantity.
     */
    private fun showLocalCart() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    Timber.d("showLocalCart - in local Cart")
                    val listValue = ArrayList<ProductItem>()
                    for (entry in map.entries) {
                        listValue.add(entry.value)
                    }
                    val gson = Gson()
                    val json = gson.toJson(listValue)
                    selectedJarray = JSONArray(json)
                    skusList = ArrayList()
                    doorList = ArrayList()
                    billAmount = 0.0
                    invoiceAmount = 0.0
                    for (i in 0 until selectedJarray.length()) {
                        val productJsonItem = selectedJarray.getJSONObject(i)
                        val skus = Skus()
                        val price = productJsonItem.getDouble("selling_price")
                        val selectedQty = productJsonItem.getInt("selectedQuantity")
                        skus.skuid = productJsonItem.getInt("sku_id")
                        skus.name = productJsonItem.getString("name")
                        skus.image_url = productJsonItem.getString("image")
                        skus.sku_total = selectedQty * price
                        skus.qty = selectedQty
                        skus.unit_price = price
                        skus.door_id = productJsonItem.getInt("door_id")
                        skus.tray_id = productJsonItem.getInt("tray_id")
                        skus.desc = productJsonItem.getString("offer_desc")
                        skus.mrp = productJsonItem.getDouble("mrp").toString()
                        val mrp = productJsonItem.getDouble("mrp")
                        // Rows with zero quantity are dropped and add nothing to either total. For
                        // example, two units at MRP 25 and price 20 add 50 to billAmount and 40 to
                        // invoiceAmount.
                        if (skus.qty > 0) {
                            billAmount += selectedQty * mrp
                            invoiceAmount += selectedQty * price
                            skusList!!.add(skus)
                        }
                        if (skus.qty > 0) {
                            if (!doorList.contains(skus.door_id))
                                doorList.add(skus.door_id)
                        }
                    }

                    productDetails = ProductDetails()
                    productDetails!!.orderId = sp.getString("order_id")
                    productDetails!!.res = true
                    productDetails!!.total_amount = invoiceAmount
                    productDetails!!.skus = skusList

                    if (skusList!!.size != 0) {
                        // Stored under the same key the server path uses, here as the text of
                        // productDetails.
                        sp.addString("proposed_item_list", productDetails.toString())
                        showCartData()
                        setAmountFields()
                        setUpLocalProductAdapter()
                    } else {
                        showNoProductToast("Cart is empty. Please add some item.")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showErrorToast("Error getting cart data.Please try again later.")
                }

            }
        })
    }

    /**
     * Non-cancelable dialog used for an empty cart; OK leaves the cart for the landing screen
     * chosen by landing_page.
     */
    private fun showNoProductToast(s: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle(s)
                alertDialog.setCancelable(false)

                alertDialog.setPositiveButton("OK") { dialog, which ->
                    if(tabConfig.optString("landing_page") == "product") {
                        (activity as MainActivity).fragmentReplace(ProductListFragment())
                    }else{
                        (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                    }
                }
                alertCreate = alertDialog.create()
                alertCreate?.show()
            }
        })
    }

    /**
     * Non-cancelable dialog whose OK only closes it, leaving the user on this screen.
     */
    private fun showErrorToast(s: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle(s)
                alertDialog.setCancelable(false)

                alertDialog.setPositiveButton("OK") { dialog, which ->
                    dialog.dismiss()
                }
                alertCreate = alertDialog.create()
                alertCreate?.show()
            }
        })
    }

    /**
     * Any cart request error falls back to pricing the cart locally from map.
     */
    override fun handleCartError() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                showLocalCart()
            }
        })
    }

    /**
     * Rebuilds productDetails and skusList from map, then persists the selection, total_count, the
     * sorted doors and both totals. It does not recompute the totals; it saves invoiceAmount and
     * billAmount as they stand. It runs before each pricing request and each navigation, so the
     * stored data matches the screen.
     */
    fun getOrderList() {
        val listValue = ArrayList<ProductItem>()
        for (entry in map.entries) {
            listValue.add(entry.value)
        }
        val gson = Gson()
        val json = gson.toJson(listValue)
        selectedJarray = JSONArray(json)

        productDetails = ProductDetails()
        skusList = ArrayList()

        productDetails!!.orderId = sp.getString("order_id")
        productDetails!!.res = true
        // Uses invoiceAmount as last set, not a sum over the rows below; before any pricing this
        // is the value read in initVariables.
        productDetails!!.total_amount = invoiceAmount
        doorList = ArrayList()
        for (i in 0 until selectedJarray.length()) {
            val productJsonItem = selectedJarray.getJSONObject(i)
            val skus = Skus()
            val price = productJsonItem.getDouble("selling_price")
            val selectedQty = productJsonItem.getInt("selectedQuantity")
            skus.skuid = productJsonItem.getInt("sku_id")
            skus.name = productJsonItem.getString("name")
            skus.image_url = productJsonItem.getString("image")
            skus.sku_total = selectedQty * price
            skus.qty = selectedQty
            skus.unit_price = price
            skus.door_id = productJsonItem.getInt("door_id")
            skus.tray_id = productJsonItem.getInt("tray_id")
            skus.desc = productJsonItem.getString("offer_desc")
            skus.mrp = productJsonItem.getDouble("mrp").toString()
            if (skus.qty > 0)
                skusList!!.add(skus)

            if (skus.qty > 0) {
                if (!doorList.contains(skus.door_id))
                    doorList.add(skus.door_id)
            }
        }
        productDetails!!.skus = skusList
        Timber.d(productDetails.toString())
        sp.addString("selected_product_list", selectedJarray.toString())
        sp.addInt("total_count", totalCount)

        // Sorted into ascending order; e.g. rows on doors 3, 1 and 3 are stored as "[1, 3]".
        Collections.sort(doorList)
        sp.addString("doors_to_open", doorList.toString())
        sp.addString("calculated_price", invoiceAmount.toString())
        sp.addString("total_bill_amount", billAmount.toString())
    }

    /**
     * Turns selectedJarray into ProductItems in map. The opt reads turn missing fields into 0, an
     * empty string or false instead of throwing. Only items with a selected quantity above zero
     * are appended to productList.
     */
    private fun getSelectedProductList() {
        for (i in 0 until selectedJarray.length()) {
            val obj = selectedJarray.getJSONObject(i)
            val item = ProductItem()
            item.name = obj.optString("name")
            item.tray_id = obj.optInt("tray_id")
            item.discount = obj.optInt("discount")
            item.door_id = obj.optInt("door_id")
            item.image = obj.optString("image")
            item.selected = obj.optBoolean("isSelected")
            item.mrp = obj.optDouble("mrp", 0.0)
            item.quantity = obj.optInt("quantity")
            item.selectedQuantity = obj.optInt("selectedQuantity")
            item.selling_price = obj.optDouble("selling_price", 0.0)
            item.sku_id = obj.optInt("sku_id")
            item.offer_price = obj.optDouble("offer_price", 0.0)
            item.offer_desc = obj.optString("offer_desc")
            map[item.tray_id.toString() + "," + item.sku_id] = item
            if (item.selectedQuantity > 0)
                productList.add(item)
        }
    }

    /**
     * Loads offers from preferences into offerList and offerKeys. Each entry is parsed on its own,
     * so a bad entry is skipped without losing the others. An unparsable list leaves no offers
     * loaded.
     */
    private fun getOffers() {
        try {
            val tempOffers = sp.getString("offers_list")
            val tempOfferArray = JSONArray(tempOffers)
            offerList = ArrayList()
            for (i in 0 until tempOfferArray.length()) {
                try {
                    val offersObj = tempOfferArray.getJSONObject(i)
                    val offer = Offers()
                    offer.allowedQty = offersObj.optInt("allowed_qty", 0)
                    offer.skuId = offersObj.optString("sku_id", "")
                    offer.desc = offersObj.optString("offer_desc", "")
                    // optDouble without a fallback gives NaN when offer_price is absent.
                    offer.price = offersObj.optDouble("offer_price")
                    offerList.add(offer)
                    offerKeys[offer.skuId] = offer
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            Log.d("getOffers:", "No offers found")
            e.printStackTrace()
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, where a swipe reveals them
     * only briefly. The call is skipped when the fragment has no activity or window.
     */
    fun hideNavigation() {
        if(activity != null && activity!!.window!=null && activity!!.window.decorView!=null)
        activity!!.window.decorView.setSystemUiVisibility(
            SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }


    /**
     * Binds the server rows. When an offer matches the row's SKU, the price cell shows the
     * per-unit price struck through above the offer price per unit and the offer text, and the
     * total cell shows the offer price. Otherwise the cells show unit_price and sku_total.
     */
    private fun setUpProductAdapter() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                adapter = object : CommonRecyclerAdapter<Skus>(skusList!!) {
                    override fun onItemClick(item: Skus?) {}
                    override fun getLayoutId(position: Int, obj: Skus?): Int {
                        return R.layout.cart_product_item
                    }
                    override fun onBind(position: Int, model: Skus, viewHolder: RecyclerView.ViewHolder?) {
                        val tempOfferObj = offerKeys[model.skuid.toString()]
                        var tempPrice = ""
                        var tempOfferPrice = 0.0
                        if (tempOfferObj != null) {
                            // Example: sku_total 90, offer price 75 and qty 3 show 30 struck
                            // through, then 25, with a total of 75.
                            tempPrice = "<strike>" + resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(model.sku_total / model.qty) + "</strike>" + "<br>" + "<h2>" + resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(tempOfferObj.price / model.qty) + "</h2>" + "<h2>" + " " + tempOfferObj.desc
                            tempOfferPrice = tempOfferObj.price
                        } else
                            tempPrice = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(model.unit_price)

                        viewHolder!!.itemView.findViewById<TextView>(R.id.cart_product_item_price).text = HtmlCompat.fromHtml(tempPrice, HtmlCompat.FROM_HTML_MODE_LEGACY);//offer
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            Picasso.get().load(model.image_url).fit()
                                .into(viewHolder.itemView.cart_product_item_url)
                        else
                            Picasso.get().load(model.image_url).fit()
                                .into(viewHolder.itemView.cart_product_item_url)
                        viewHolder.itemView.cart_product_item_name.text = model.name
                        viewHolder.itemView.cart_product_item_qty.text = model.qty.toString()
                        if (tempOfferObj != null)
                            viewHolder.itemView.cart_product_item_total_price.text = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(tempOfferPrice)
                        else
                            viewHolder.itemView.cart_product_item_total_price.text = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(model.sku_total)
                    }

                }
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).setHasFixedSize(true)
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager =
                    LinearLayoutManager(activity)
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = adapter
                adapter!!.notifyDataSetChanged()
                // Scrolls to the last row; skusList is not empty here, because updateCartData only
                // calls this when the reply had SKUs.
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).scrollToPosition(
                    skusList!!.size - 1
                )

            }
        })
    }

    /**
     * Binds the locally priced rows with the same cell rules as setUpProductAdapter. Adding 0.0
     * keeps each division in floating point, and the scroll is guarded by its own catch.
     */
    private fun setUpLocalProductAdapter() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                adapter = object : CommonRecyclerAdapter<Skus>(skusList!!) {
                    override fun onItemClick(item: Skus?) {}
                    override fun getLayoutId(position: Int, obj: Skus?): Int {
                        return R.layout.cart_product_item
                    }

                    override fun onBind(position: Int, model: Skus, viewHolder: RecyclerView.ViewHolder?) {
                        val tempOfferObj = offerKeys[model.skuid.toString()]

                        var tempPrice = ""
                        var tempOfferPrice = 0.0
                        if (tempOfferObj != null) {
                            tempPrice = "<strike>" + resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format((model.sku_total + 0.0)/ model.qty) + "</strike>" + "<br>" + "<h2>" + resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format((tempOfferObj.price + 0.0)/ model.qty) + "</h2>" + "<h2>" + " " + tempOfferObj.desc
                            tempOfferPrice = tempOfferObj.price
                        } else
                            tempPrice = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(model.unit_price)

                        viewHolder!!.itemView.findViewById<TextView>(R.id.cart_product_item_price).text = HtmlCompat.fromHtml(tempPrice, HtmlCompat.FROM_HTML_MODE_LEGACY);//offer
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            Picasso.get().load(model.image_url).fit()
                                .into(viewHolder.itemView.cart_product_item_url)
                        else
                            Picasso.get().load(model.image_url).fit()
                                .into(viewHolder.itemView.cart_product_item_url)
                        viewHolder.itemView.cart_product_item_name.text = model.name
                        viewHolder.itemView.cart_product_item_qty.text = model.qty.toString()
                        if (tempOfferObj != null)
                            viewHolder.itemView.cart_product_item_total_price.text = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(tempOfferPrice)
                        else
                            viewHolder.itemView.cart_product_item_total_price.text = resources.getString(com.meltevia.loadcell.R.string.Rs) + df.format(model.sku_total)
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).setHasFixedSize(true)
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager =
                    LinearLayoutManager(activity)
                requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = adapter
                adapter!!.notifyDataSetChanged()
                try {
                    requireView().findViewById<RecyclerView>(R.id.cart_recyclerview)
                        .scrollToPosition(skusList!!.size - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * These interface callbacks do nothing in this fragment.
     */
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun handleNetworkError() {}
    override fun updateOlaEligibility(res: String?) {
    }

    override fun updateOlaDebit(res: String?) {}
    override fun updateOlaLink(res: Boolean) {}
    override fun updateSendPaymentResponse(res: String) {}
    override fun updateGetStoredCards(res: String?) {}
    override fun updateGetWalletAmtResponse(res: String) {
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {
    }


    private fun cancelTimers(){
    }
    /**
     * Cancels the inactivity timer so its onFinish, which navigates through activity!!, cannot run
     * after destroy, and closes any open dialog.
     */
    override fun onDestroy() {
        if(countDownTimer!=null)
            countDownTimer!!.cancel()
        if(alertCreate != null)
            alertCreate!!.dismiss()
        super.onDestroy()

    }

    override fun updateLpEligibilty(res: String) {
    }

    override fun updateLpInitiate(res: String?) {
    }

    override fun updateOlaDebitAmt(res: String?) {
    }

    override fun handleOlaDebitAmtError() {
    }

    override fun updateLpDebitAmt(res: String?) {
    }

    override fun handleLpDebitAmtError() {
    }

    /**
     * Cancels and then restarts the inactivity timer, so a fresh 60 seconds count from this call.
     */
    fun cancelCountDownTimer() {
        Timber.d("TimerCancel")
        if (countDownTimer != null)
            countDownTimer!!.cancel()
        if (countDownTimer != null)
            countDownTimer!!.start()
    }
}
