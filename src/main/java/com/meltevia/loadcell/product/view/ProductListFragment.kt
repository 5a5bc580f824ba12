/*
 * Shows the products a machine holds behind numbered doors and trays, and lets the user build a
 * cart from them. Products come either from a cart saved as JSON in shared preferences or from
 * ProductModel, which gets this fragment as its presenter and answers through the overridden
 * presenter callbacks. The data sits in productKeys, keyed "tray,sku", and in the products and
 * zeroQuantityProducts lists. invoiceAmount, cartCount and doorSelected drive a door tab strip, a
 * three-column grid and a cart bar. A 60-second countdown, restarted on each quantity change,
 * resets the screen when idle. populateJson writes the cart back to preferences before checkout.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Constants.LoadcellErrorCodes
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.ProductModel
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.squareup.picasso.Picasso
import com.travijuu.numberpicker.library.NumberPicker

import java.io.File
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_product_list.*
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class ProductListFragment : BaseFragment(), ProductPresenter {


    /**
     * Door whose products fillProductView shows. Starts at door 1; the multiple-door dialog's OK
     * sets it to the first entry of doors_to_open.
     */
    internal var doorSelected: Int = 1
    /**
     * Inactivity countdown created in initVariables. The cart button listeners use !! on it, so it
     * must exist before either button can be tapped.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Main-looper handler that carries the delayed reload posted by handleProductNotFound;
     * onDestroyView clears everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts quick taps on the logo inside the window that startMillis opens; five taps within 3
     * seconds open refill mode.
     */
    private var debugclicks: Int = 0
    /**
     * Distinct doors that hold at least one selected unit, rebuilt and sorted by populateJson; the
     * add button checks a product's door against it.
     */
    internal var doorList: ArrayList<Int> = ArrayList()
    private lateinit var productModel: ProductModel
    /**
     * Door numbers that get tabs, filled from available_doors when a cart is restored or from the
     * door_id of each door entry in the product response.
     */
    private var doors = ArrayList<Int>()
    /**
     * Read from total_bill_amount when a cart is restored and written back unchanged by
     * populateJson.
     */
    internal var totalBill = 0.0
    /**
     * Running cart total, moved by one unit price on each add or picker step. openCartFragment
     * treats exactly 0.0 as an empty cart.
     */
    internal var invoiceAmount = 0.0
    /**
     * In-stock items (quantity above zero) for all doors; getProductsFromDoor filters them by
     * door.
     */
    internal var products: ArrayList<ProductItem>? = ArrayList()
    private var offerList = ArrayList<Offers>()
    /**
     * Out-of-stock items; each door lists them after its in-stock products.
     */
    internal var zeroQuantityProducts: ArrayList<ProductItem>? = ArrayList()
    /**
     * Sku lines built by populateJson for units with a selected quantity above zero.
     */
    private var skusList: ArrayList<Skus>? = null
    /**
     * Formats prices with at most one decimal place, e.g. 50.0 as "50" and 12.5 as "12.5".
     */
    internal var df = DecimalFormat("###.#")
    /**
     * Preferences store named "Load_cell_data", opened in initVariables; every saved cart value
     * and setting on this screen is read from it.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Labels such as "Door 1", one per entry in doors; their count also sets the column count of
     * the door strip.
     */
    lateinit var doorTextList: ArrayList<String>
    private lateinit var doorAdapter: CommonRecyclerAdapter<String>
    /**
     * Checkout timer started in openCartFragment in product landing mode.
     */
    private var initTxnTimer: CountDownTimer? = null
    /**
     * Gson rendering of the productKeys values, made by populateJson and saved as
     * selected_product_list.
     */
    private var productJsonArray: JSONArray? = null
    /**
     * Number of distinct products in the cart. It rises when the first unit of a product is added
     * and falls when its picker drops to zero.
     */
    internal var cartCount = 0
    /**
     * Order summary built by populateJson: order id, total amount and the sku lines.
     */
    private var productDetails: ProductDetails? = null
    /**
     * Set by getProductsFromDoor: 1 when the door has at least one in-stock product, otherwise 0.
     * fillProductView reads it right after.
     */
    private var isDoorEmpty = 0
    internal lateinit var phone: String
    /**
     * Time of the first logo tap in the current 3-second tap window; 0 until the logo is first
     * tapped.
     */
    private var startMillis: Long = 0
    /**
     * Every keyed product, under tray id and sku id joined by a comma, e.g. tray 4 and sku 1021
     * give "4,1021". Adapters and populateJson read it, and the picker listener removes a key when
     * its count reaches zero.
     */
    private var productKeys = HashMap<String, ProductItem>()
    /**
     * Offers from offers_list, keyed by sku id as text so that getSku_id().toString() finds them.
     */
    private var offerKeys = HashMap<String, Offers>()
    /**
     * Parsed from the tab_config preference in setupToolbar. A landing_page of "product" switches
     * the timeout, back, empty-cart and checkout flows to their product-landing versions.
     */
    var tabConfig = JSONObject()
    private var timedOutTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_product_list
    }

    /**
     * Runs the setup in order: toolbar and tabConfig first, then the model, cart buttons, loader
     * state and the inactivity timer, and last the first data load.
     */
    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        // Must come first: it parses tabConfig, which every branch below reads, and in product
        // landing mode it may reset preferences before doProductsLoading looks for a saved cart.
        setupToolbar()
        productModel = ProductModel(view.getContext(), this)
        // Both cart buttons stop the inactivity countdown before opening the cart, so the screen
        // cannot be replaced while the cart dialog or checkout is in progress.
        move_to_cart.setOnClickListener {
            countDownTimer!!.cancel()
            openCartFragment()
        }
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setOnClickListener {
            countDownTimer!!.cancel()
            openCartFragment()
        }
        // The loader stays up, with the empty and product layouts hidden, until doProductsLoading
        // or getObjectFromJson shows the products.
        product_loader!!.visibility = View.VISIBLE
        no_item_found!!.visibility = View.GONE
        product_layout!!.visibility = View.GONE
        EventLogger.addEvent(getContext()!!, Event.PRODUCT_PAGE_LOADED, HashMap())
        // Runs for 60,000 ms with 1,000 ms ticks; onTick does nothing. If nothing restarts it
        // within a minute, onFinish logs a timeout and replaces this screen: with a fresh
        // ProductListFragment in product landing mode, otherwise with OtpPhoneFragment.
        countDownTimer = object : CountDownTimer(60000, 1000) // adjust the milli seconds here
        {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                Timber.d("Reset UI")
                EventLogger.addEvent(getContext()!!, Event.PRODUCTS_TIMEOUT, HashMap())
                if (tabConfig.optString("landing_page") == "product") {
                    (activity!! as MainActivity).fragmentReplace(ProductListFragment())
                } else {
                    (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                }
            }
        }.start()

        // In product landing mode, active doors are fetched once while door_id is empty, and
        // updateActiveDoors or handleActiveDoors then calls doProductsLoading. Only the other mode
        // parses offers, so offerKeys stays empty in product landing mode and no offer_list prices
        // apply there.
        if (tabConfig.optString("landing_page") == "product") {
            if (sp.getString("door_id") == "") {
                productModel.getActiveDoors()
            } else {
                doProductsLoading()
            }
        }else{
            getOffers()
            doProductsLoading()
        }
    }

    /**
     * A non-empty selected_product_list means populateJson saved a cart earlier, and the cart is
     * rebuilt from preferences without a network call; otherwise loadProducts asks the model and
     * the answer arrives in updateProductList.
     */
    private fun doProductsLoading() {
        if (sp.getString("selected_product_list").length > 0) {
            (activity!! as MainActivity).hideError()
            no_item_found!!.visibility = View.GONE
            product_loader!!.visibility = View.GONE
            product_layout!!.visibility = View.VISIBLE
            // populateJson saved this list as doors.toString(), e.g. "[1, 2]", which JSONArray
            // parses back into the integers 1 and 2.
            var door = JSONArray(sp.getString("available_doors"))
            for (i in 0..door.length() - 1) {
                doors.add(door.getInt(i))
            }
            // These totals and the count were written by populateJson; the restored cart carries
            // on from them.
            invoiceAmount = sp.getString("calculated_price").toDouble()
            totalBill = sp.getString("total_bill_amount").toDouble()
            cartCount = sp.getInt("total_count")
            // Each saved object is rebuilt field by field. Missing numbers default to 0 and
            // missing prices to 0.0.
            val tempJSONArr: JSONArray = JSONArray(sp.getString("selected_product_list"))
            for (i in 0..tempJSONArr.length() - 1) {
                val productObject: JSONObject = tempJSONArr.getJSONObject(i)
                val productItem: ProductItem = ProductItem()
                productItem.setName(productObject.optString("name"))
                productItem.setTray_id(productObject.optInt("tray_id"))
                productItem.setDiscount(productObject.optInt("discount"))
                productItem.setDoor_id(productObject.optInt("door_id"))
                productItem.setImage(productObject.optString("image"))
                productItem.setSelected(productObject.optBoolean("isSelected"))
                productItem.setMrp(productObject.optDouble("mrp", 0.0))
                productItem.setQuantity(productObject.optInt("quantity"))
                productItem.setSelectedQuantity(productObject.optInt("selectedQuantity"))
                productItem.setSelling_price(productObject.optDouble("selling_price", 0.0))
                productItem.setOffer_price(productObject.optDouble("offer_price", 0.0))
                productItem.setOffer_desc(productObject.optString("offer_desc"))
                productItem.setSku_id(productObject.optInt("sku_id"))
                // Items with a stock quantity of 0 are dropped and zeroQuantityProducts is not
                // refilled, so a restored grid has no out-of-stock cards. The key format is the
                // same as in getObjectFromJson.
                if (productItem.getQuantity() != 0) {
                    productKeys.put(
                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()?.toString(),
                        productItem
                    )
                    products!!.add(productItem)
                }
            }
            // Refreshes the cart bar, then the door tabs, then the grid for doorSelected;
            // fillDoorList needs doors filled above.
            cartItemCheck()
            fillDoorList()
            fillProductView(doorSelected)
        } else {
            loadProducts()
        }
    }

    /**
     * Cancels and then starts the countdown again, so a full 60 seconds begins anew; a null timer
     * is skipped.
     */
    fun cancelCountDownTimer(){
        Timber.d("TimerCancel")
        countDownTimer?.cancel()
        countDownTimer?.start()
    }

    /**
     * An empty cart gets a dialog: OK only re-applies immersive mode, and Cancel order leaves the
     * screen the same way the back button does. A non-empty cart is saved by populateJson. In
     * product landing mode a transaction then starts behind a waiting overlay; otherwise
     * CartFragment opens.
     */
    private fun openCartFragment() {
        // The cart counts as empty only by invoiceAmount; cartCount is not checked.
        if (invoiceAmount == 0.0) {
            FancyAlertDialog.Builder(activity as Activity)
                .setTitle("Your cart is empty")
                .setMessage("Please add some items to proceed")
                .setNegativeBtnText("Cancel order")
                .setPositiveBtnBackground(Color.parseColor("#3C2562")) //Don't pass R.color.colorvalue
                .setPositiveBtnText("Ok")
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8")) //Don't pass R.color.colorvalue
                .setAnimation(Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.error, Icon.Visible)
                .setBackgroundColor(Color.parseColor("#3C2562")) //Don't pass R.color.colorvalue
                .OnPositiveClicked(object : com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                    // Keeps the user on this screen and hides the system bars again.
                    override fun OnClick() {
                        hideNavigation()
                    }
                })
                .OnNegativeClicked(object : FancyAlertDialogListener {
                    override fun OnClick() {
                        EventLogger.addEvent(getContext()!!, Event.PRODUCTS_BACK_PRESSED, HashMap())
                        if (tabConfig.optString("landing_page") == "product") {
                            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
                        } else {
                            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                        }
                    }
                })
                .build()
        } else {
            // Runs first so that the cart, door lists and totals are in preferences before either
            // checkout path continues.
            populateJson()
            EventLogger.addEvent(getContext()!!, Event.PRODUCTS_SELECTED, HashMap())
            if(tabConfig.optString("landing_page") == "product") {
                // initTxn is cleared before initTransaction, which is called with the fixed user
                // name "UnknownUser".
                sp.addBoolean("initTxn", false)
                (activity!! as MainActivity).initTransaction("UnknownUser")
                (activity!! as MainActivity).showError()
                // The shared error overlay serves as a waiting screen: its image, second line and
                // Try Again button are hidden and only the processing text stays visible.
                activity?.findViewById<ImageView>(R.id.error_img)?.visibility = View.GONE
                activity?.findViewById<TextView>(R.id.error_text1)?.text = "Processing your order.\nPlease wait"
                activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.GONE
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                // Stops the inactivity reset so that it cannot replace the screen while the 15,000
                // ms CartFragmentTimer (1,000 ms ticks) runs.
                countDownTimer?.cancel()
                // Kept in initTxnTimer so onDestroyView can cancel it.
                initTxnTimer = CartFragmentTimer(this, 15000, 1000).start()
            }else {
                (activity!! as MainActivity).hideError()
                (activity!! as MainActivity).fragmentReplace(CartFragment())
            }
        }
    }

    /**
     * Rebuilds offerList and offerKeys from the offers_list preference. An entry that fails to
     * parse is skipped alone; if the whole string fails, offerList keeps its last value.
     */
    private fun getOffers() {
        try {
            val offers = JSONArray(sp.getString("offers_list"))
            offerList = ArrayList()
            for (i in 0..offers.length() - 1) {
                try {
                    val jObj: JSONObject = offers.getJSONObject(i)
                    var offer: Offers = Offers()
                    // A missing allowed_qty gives 0, and the adapter then never treats the offer
                    // as active for pricing. A missing offer_price gives NaN, the org.json default
                    // for optDouble without a fallback.
                    offer.setAllowedQty(jObj.optInt("allowed_qty", 0))
                    offer.setSkuId(jObj.optString("sku_id",""))
                    offer.setDesc(jObj.optString("offer_desc",""))
                    offer.setPrice(jObj.optDouble("offer_price"))
                    offerList.add(offer)
                    // Two offers with the same sku_id leave only the later one in offerKeys, while
                    // offerList keeps both.
                    offerKeys.put(offer.getSkuId(), offer)
                }catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the cart for CartFragment, the transaction and a later restore. Every productKeys
     * value is turned into JSON with Gson, then one Skus line is made per item with units
     * selected. Any JSONException is rethrown to the caller.
     */
    private fun populateJson() {
        try {
            val temporaryProductsList = ArrayList<ProductItem>()
            productKeys.values.forEach { value ->
                temporaryProductsList.add(value)
            }
            // Gson writes ProductItem's field names, and those become the keys read here and in
            // doProductsLoading, such as selectedQuantity and sku_id. Renaming a field in
            // ProductItem changes the saved format.
            val productsListJSON = Gson().toJson(temporaryProductsList)
            productJsonArray = JSONArray(productsListJSON)

            productDetails = ProductDetails()
            skusList = ArrayList()
            productDetails?.setOrderId(sp.getString("order_id"))
            productDetails?.setRes(true)
            productDetails?.setTotal_amount(invoiceAmount)

            doorList = ArrayList()

            // getDouble and getInt throw when a key is missing, so one incomplete item stops the
            // whole save.
            for (i in 0..productJsonArray!!.length() - 1) {
                val productJsonItem: JSONObject = productJsonArray!!.getJSONObject(i)
                val skus = Skus()

                // sku_total is selling_price times selected quantity, e.g. 25.0 × 3 = 75.0,
                // whatever offer price went into invoiceAmount.
                val unitPrice = productJsonItem.getDouble("selling_price")
                val quantity = productJsonItem.getInt("selectedQuantity")

                skus.setSkuid(productJsonItem.getInt("sku_id"))
                skus.setName(productJsonItem.getString("name"))
                skus.setImage_url(productJsonItem.getString("image"))
                skus.setSku_total(unitPrice * quantity)
                skus.setQty(quantity)
                skus.setUnit_price(unitPrice)
                skus.setDoor_id(productJsonItem.getInt("door_id"))

                // Only doors with at least one selected unit count, each once; after sorting, e.g.
                // [2, 1, 2] becomes [1, 2].
                if (skus.getQty() > 0) {
                    if (!doorList.contains(productJsonItem.getInt("door_id"))) {
                        doorList.add(productJsonItem.getInt("door_id"))
                    }
                }
                if (skus.getQty() > 0) {
                    skusList!!.add(skus)
                }
            }
            productDetails?.setSkus(skusList)
            Log.d("Product Json", productDetails.toString())
            Collections.sort(doorList)
            // available_doors and doors_to_open are saved as Kotlin list text such as "[1, 2]",
            // which JSONArray can parse back.
            sp.addString("available_doors", doors.toString())
            sp.addString("doors_to_open", doorList.toString())
            sp.addString("calculated_price", invoiceAmount.toString())
            sp.addString("total_bill_amount", totalBill.toString())
            sp.addInt("total_count", cartCount)
            // The saved array still holds items keyed with zero units, such as out-of-stock ones,
            // and doProductsLoading filters them by stock when restoring.
            sp.addString("selected_product_list", productJsonArray.toString())
        } catch (e: java.lang.Exception) {
            throw e
        }
    }

    private fun loadProducts() {
        productModel.getMachineProducts()
    }

    /**
     * Hides the soft keyboard, then sets sticky immersive flags so the navigation and status bars
     * stay hidden. Failures, such as no view yet, are caught and only printed.
     */
    private fun hideNavigation() {
        try {
            val imm: InputMethodManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            activity!!.window.decorView.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Expects an object with a success flag. On true its product_list goes to getObjectFromJson;
     * on false, or on unparsable text, the error screen is shown, and that screen uses its own
     * fixed wording rather than the message passed in.
     */
    override fun updateProductList(res: String?) {
        try {
            val productObject = JSONObject(res)
            if (productObject.getBoolean("success")) {
                Timber.d(productObject.toString())
                getObjectFromJson(productObject.getJSONArray("product_list"))
            } else {
                handleProductNotFound(productObject.optString("message"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleProductNotFound("")
        }
    }

    /**
     * Joins the door entries with no separator into door_id, e.g. [1, 3] is stored as "13", and
     * fillProductView later tests each door by whether its number appears in that string. An empty
     * or unparsable answer stores an empty string. Loading then continues either way.
     */
    @Throws(JSONException::class)
    override fun updateActiveDoors(response: String?) {
        Timber.d("updateActiveDoors - response - $response")
        var doorsArray: JSONArray? = null
        try {
            doorsArray = JSONArray(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var stringBuilder = ""
        if (doorsArray != null && doorsArray.length() > 0) {
            for (i in 0 until doorsArray.length()) {
                stringBuilder += doorsArray.getString(i)
            }
        }
        sp.addString("door_id", stringBuilder)
        doProductsLoading()
    }

    /**
     * Continues loading without storing any door_id.
     */
    override fun handleActiveDoors() {
        doProductsLoading()
    }

    private fun handleProductNotFound(s: String) {

        // The error screen is built inside runOnUiThread, so network callbacks can call this
        // method; an answer that arrives after the screen was left shows nothing.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            (context as MainActivity).showError()
            val errorImg = activity!!.findViewById<ImageView>(R.id.error_img)
            errorImg.setImageResource(R.drawable.info_icon)
            errorImg.visibility = View.VISIBLE

            val errorText1 = activity!!.findViewById<TextView>(R.id.error_text1)
            errorText1.text = "We are still serving our personal best."
            errorText1.visibility = View.VISIBLE

            val errorText2 = activity!!.findViewById<TextView>(R.id.error_text2)
            errorText2.text =
                "We are working on your order, please hang on!"
            errorText2.visibility = View.VISIBLE

            // Try Again hides the overlay and hands control to the activity's productNotFound.
            val errorTryAgain = activity!!.findViewById<Button>(R.id.error_tryagain)
            errorTryAgain.text = "Try Again"
            errorTryAgain.visibility = View.VISIBLE
            errorTryAgain.setOnClickListener {
                (activity as MainActivity).hideError()
                (activity as MainActivity).productNotFound()
            }
            // Ten seconds after the error screen appears, the fragment reloads itself, whether or
            // not Try Again was pressed, unless it has gone by then.
            handler.postDelayed({
                (activity as MainActivity).fragmentReplace(ProductListFragment())
            }, 10000)
        }
    }

    /**
     * Progress and alert callbacks from the presenter do nothing here; the product_loader view
     * shows the loading state instead.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Network failures lead to the same error screen and its 10-second reload.
     */
    override fun handleNetworkError() {
        handleProductNotFound("")
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Drops the pending reload and stops both timers before the view goes away, so neither can
     * replace the screen after the user has left it.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        try {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            if (initTxnTimer != null) {
                initTxnTimer!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    /**
     * Shows the toolbar, cart card and logo and hides the heading and cart count until
     * cartItemCheck shows the count again. It also sets back navigation, loads tabConfig and, in
     * product landing mode, adds the hidden logo gesture and the preference reset.
     */
    fun setupToolbar() {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
        hideNavigation()

        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            EventLogger.addEvent(getContext()!!, Event.PRODUCTS_BACK_PRESSED, HashMap())
            if (tabConfig.optString("landing_page") == "product") {
                (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            } else {
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
        }
        // Bad or missing tab_config gives an empty object, so landing_page reads as "" and every
        // flow takes its non-product branch.
        tabConfig = try {
            JSONObject(sp.getString("tab_config"))
        } catch (ex: Exception) {
            JSONObject()
        }
        if(tabConfig.optString("landing_page") == "product") {
            activity!!.findViewById<Button>(R.id.back_btn).visibility = View.GONE
            // Example: a tap at t opens a window with the count at 0; taps at t+0.5 s, t+1 s,
            // t+1.5 s and t+2 s raise it to 4, which opens refill mode. A tap more than 3,000 ms
            // after startMillis opens a new window and sets the count back to 0.
            debugclicks = 0
            activity!!.findViewById<ImageView>(R.id.logo).setOnClickListener {
                val curTime: Long = System.currentTimeMillis()
                if (startMillis != 0.toLong() && curTime - startMillis <= 3000) {
                    debugclicks++
                } else {
                    startMillis = curTime
                    debugclicks = 0
                }
                if (debugclicks == 4) {
                    // Stops both timers and stores pi_idle_check as false before switching to
                    // RefillPhoneFragment.
                    countDownTimer?.cancel()
                    timedOutTimer?.cancel()
                    sp.addBoolean("pi_idle_check", false)
                    var toast = Toast.makeText(
                        getContext(),
                        "Agent Refill mode enabled",
                        Toast.LENGTH_SHORT
                    )
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show()
                    (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
                }
            }

            // keep_order_data keeps the saved order for one visit only: it is cleared here, so the
            // next visit calls resetPreferences.
            if (!sp.getBoolean("keep_order_data")) {
                (activity!! as MainActivity).resetPreferences()
            } else {
                sp.addBoolean("keep_order_data", false)
            }
        }
    }

    /**
     * Example: doors [1, 2] give the labels "Door 1" and "Door 2". The adapter is made anew each
     * time and then filled.
     */
    private fun fillDoorList() {
        doorTextList = ArrayList<String>(doors.size)
        for (di in doors) doorTextList.add("Door " + di)

        setUpDoorAdapter()
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
    }

    /**
     * Redraws the door strip and the grid for doorSelected. It relies on fillDoorList having set
     * doorTextList, because the lateinit property throws if read before that.
     */
    internal fun selectedDoor() {
        setUpDoorAdapter()
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()

        fillProductView(doorSelected)
    }

    /**
     * The grid gets one column per door label, so all doors sit in a single row. A new adapter
     * with an empty list is made each time; the caller adds the labels, and DoorSetup fills each
     * row's door_text and door_indicator.
     */
    private fun setUpDoorAdapter() {
        val glm = GridLayoutManager(getContext(), doorTextList.size)
        list_doors.setLayoutManager(glm)
        doorAdapter = CommonRecyclerAdapter<String>(
            getContext(),
            ArrayList<String>()
        )
        doorAdapter.setLayoutTextViews(
            R.layout.item_door_list,
            intArrayOf(R.id.door_text, R.id.door_indicator)
        )
        doorAdapter.setPopulationListener(DoorSetup(this))
        list_doors.setAdapter(doorAdapter)
    }

    /**
     * Runs on the UI thread and picks one of three states. A door absent from door_id shows the
     * disabled message. A door with no items shows the empty message. Otherwise the grid is built,
     * and if the door holds only out-of-stock items the empty overlay still covers it.
     */
    private fun fillProductView(doorid: Int) {
        activity?.runOnUiThread {
            // Must run before isDoorEmpty is read below, because it sets that flag for this door.
            val doorProducts = getProductsFromDoor(doorid)
            fullblur_effect.visibility = View.GONE
            // Substring test on the door_id string, e.g. door 2 passes when door_id is "12".
            if (sp.getString("door_id").contains(doorid.toString())) {
                if (doorProducts.isNotEmpty()) {
                    productRecyclerView.visibility = View.VISIBLE
                    door_error_text.visibility = View.GONE
                    fullblur_effect.visibility = View.GONE
                    val glm = GridLayoutManager(getContext(), 3)
                    productRecyclerView.layoutManager = glm
                    productRecyclerView.adapter = ProductAdapter(doorProducts, context!!)
                    if (isDoorEmpty == 0) {
                        fullblur_effect.visibility = View.VISIBLE
                        error_text3.text = "No product available in door $doorid"
                    }
                } else {
                    productRecyclerView.visibility = View.GONE
                    fullblur_effect.visibility = View.VISIBLE
                    error_text3.text = "No product available in door $doorid"
                }
            } else {
                productRecyclerView.visibility = View.GONE
                fullblur_effect.visibility = View.VISIBLE
                error_text3.text = "Door $doorid is disabled, Continue \nshopping through other doors"
            }
        }
    }

    /**
     * Lists a door's in-stock items first, sorted by ProductItem's own ordering, and then its
     * out-of-stock items in the order they arrived. It also sets isDoorEmpty to 1 if any in-stock
     * item matches.
     */
    private fun getProductsFromDoor(doorNumber: Int): List<ProductItem> {
        val productsList = ArrayList<ProductItem>()
        isDoorEmpty = 0
        products!!.forEach { item ->
            if (item.getDoor_id() == doorNumber) {
                isDoorEmpty = 1
                productsList.add(item)
            }
        }
        productsList.sort()
        zeroQuantityProducts!!.forEach { item ->
            if (item.getDoor_id() == doorNumber) {
                productsList.add(item)
            }
        }
        return productsList
    }

    /**
     * Binds one card per item. Each bind fetches the item's current productKeys entry and matching
     * offer, and hooks the picker and add-button listeners to them, so those listeners change that
     * shared entry and the fragment's totals.
     */
    inner class ProductAdapter(val items: List<ProductItem>, val context: Context) :
        RecyclerView.Adapter<ProductAdapter.ItemViewHolder>() {
        val fragment get() = this@ProductListFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_products_card, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        @SuppressLint("ResourceType")
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val product = items[position]
            // getObjectFromJson keys both in-stock and out-of-stock items. An item whose entry left
            // productKeys (its picker lowered to zero) is bound from the list itself.
            val productItem: ProductItem =
                productKeys[product.getTray_id().toString() + "," + product.getSku_id().toString()] ?: product
            if (productItem.getDoor_id() == 0) {
                productItem.setDoor_id(doorSelected + 1)
            }
            // getValue throws for a sku with no offer, and the catch turns that into null, so no
            // offer means the item's own prices and description apply.
            val offer: Offers? = try {
                offerKeys.getValue(productItem.getSku_id()!!.toString())
            } catch (e: Exception) {
                null
            }
            holder.product_title.text = productItem.getName()
            // Example: allowed_qty 2, offer 40, selling 50. With 0 or 1 units selected the card
            // shows 40; from 2 units on it shows 50.
            if(offer != null && offer.getAllowedQty()>0 && productItem.getSelectedQuantity()<offer.getAllowedQty()){
                holder.prize.text = resources.getString(R.string.Rs) + df.format(offer.getPrice())
            }else{
                holder.prize.text = resources.getString(R.string.Rs) + df.format(productItem.getSelling_price())
            }

            // Green border with the offer_list text while that offer still applies. Plain card
            // with no text when the offer applies but has no usable text, or when the item has no
            // offer_desc. Otherwise plain card showing the item's own offer_desc.
            if (offer != null && productItem.getSelectedQuantity()<offer.getAllowedQty() && offer.getDesc().length>0 && offer.getDesc() != "null") {
                holder.product_card_rl.background =
                    resources.getDrawable(R.drawable.button_border_green, null)
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = offer.getDesc()
            } else if ((offer != null && productItem.getSelectedQuantity()<offer.getAllowedQty()) || productItem.getOffer_desc().length<=0 || productItem.getOffer_desc() == "null") {
                holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
                holder.desc.visibility = View.GONE
            } else {
                holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = productItem.getOffer_desc()
            }

            // The picker runs from 0 to the stock quantity and starts at the units already
            // selected.
            holder.units_number.setMin(0)
            holder.units_number.setMax(productItem.getQuantity())
            holder.units_number.setValue(productItem.getSelectedQuantity())

            // Each change restarts the inactivity countdown and updates the keyed entry and
            // invoiceAmount. At zero it removes the key, swaps the picker back for the add button
            // and lowers cartCount. The cart bar is refreshed even when the item was not keyed.
            holder.units_number.setValueChangedListener { value, action ->
                try {
                    countDownTimer!!.cancel()
                    countDownTimer!!.start()
                    if(productItem!= null && productKeys.containsKey(
                            productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                ?.toString()
                        )
                    ) {
                        val tempItem = productKeys.getValue(
                            productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                ?.toString()
                        )

                        tempItem?.setSelectedQuantity(value)
                        // The unit added or removed costs the offer price while it is one of the
                        // first allowed_qty units, else the selling price.
                        val unit = value + if (action == ActionEnum.DECREMENT) 1 else 0
                        // Example with allowed_qty 2, offer 40 and selling 50: going 1→2 gives
                        // unit 2 and adds 40; 2→3 gives unit 3 and adds 50; 3→2 gives unit 3 and
                        // takes off 50; 2→1 gives unit 2 and takes off 40.
                        val unitPrice = if (offer != null && unit <= offer.getAllowedQty()) offer.getPrice() else productItem.getSelling_price()
                        invoiceAmount += if (action == ActionEnum.DECREMENT) -unitPrice else unitPrice

                        productKeys.put(
                            tempItem?.getTray_id().toString() + "," + tempItem?.getSku_id().toString(),
                            tempItem
                        )
                        // Dropping the key takes the item out of the next populateJson, so it no
                        // longer reaches the saved cart.
                        if (tempItem!!.getSelectedQuantity() == 0) {
                            holder.units_add.setVisibility(View.VISIBLE)
                            holder.units_number.setVisibility(View.GONE)
                            productKeys.remove(
                                tempItem.getTray_id().toString() + "," + tempItem.getSku_id()
                                    .toString()
                            )
                            if (offer != null && tempItem.getSelectedQuantity() == offer.getAllowedQty()) {
                                holder.product_card_rl.background =
                                    resources.getDrawable(R.drawable.button_border_green, null)
                                holder.desc.visibility = View.VISIBLE
                                holder.desc.text = offer.getDesc()
                            } else {
                                holder.desc.visibility = View.GONE
                            }
                            cartCount--
                        } else {
                            holder.units_add.setVisibility(View.GONE)
                            holder.units_number.setVisibility(View.VISIBLE)
                        }
                    }
                    cartItemCheck()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The tap adds nothing and only shows the door dialogs below when two things hold: a
            // non-empty doors_to_open is saved, and this product's door is in the doorList built
            // by this fragment's last populateJson. Otherwise the first unit is added, after the
            // multiple-door check.
            holder.units_add.setOnClickListener {
                try {
                    if (sp.getString("doors_to_open") != "" &&
                        JSONArray(sp.getString("doors_to_open")).length() > 0 &&
                        doorList.contains(productItem!!.getDoor_id())&&
                        productItem.getQuantity() > 0
                    ) {
                        var temp = 0;
                        // CART_MISMATCH_DOORS is parsed as a JSON array of door numbers. Each
                        // entry that differs from this product's door and is higher than it gets a
                        // dialog naming that door.
                        if (LoadcellErrorCodes.CART_MISMATCH_DOORS.length > 0 && JSONArray(
                                LoadcellErrorCodes.CART_MISMATCH_DOORS
                            ).length() > 0
                        ) {
                            val array = JSONArray(LoadcellErrorCodes.CART_MISMATCH_DOORS)
                            for (i in 0..array.length() - 1) {
                                if (temp == 0 && array.getInt(i) != productItem!!.getDoor_id()) {
                                    if (array.getInt(i) > productItem.getDoor_id()!!) {
                                        FancyAlertDialog.Builder(activity as Activity)
                                            .setTitle("Kindly remove items from retrieved door #" + array.getInt(i))
                                            .setMessage("& proceed to purchase")
                                            .setNegativeBtnText("Cancel")
                                            .setPositiveBtnBackground(resources.getColor(R.color.colorPrimary, null))
                                            .setPositiveBtnText("OK")
                                            .setNegativeBtnBackground(resources.getColor(R.color.lightGrey, null))
                                            .setAnimation(Animation.POP)
                                            .isCancellable(false)
                                            .setIcon(R.drawable.remove_one, Icon.Visible)
                                            .OnPositiveClicked(object :
                                                com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                                                override fun OnClick() {
                                                    temp++
                                                }
                                            })
                                            .OnNegativeClicked(object : FancyAlertDialogListener {
                                                override fun OnClick() {
                                                }
                                            })
                                            .build()
                                    }
                                } else {
                                    temp++;
                                }
                            }
                        } else {
                            // When that constant is empty, a door-cancelled notice appears
                            // instead, and both of its buttons only close it.
                            FancyAlertDialog.Builder(activity as Activity)
                                .setTitle("Door doors xtbd are cancelled ")
                                .setMessage("& Kindly complete your purchase")
                                .setNegativeBtnText("Cancel")
                                .setPositiveBtnBackground(resources.getColor(R.color.colorPrimary, null))
                                .setPositiveBtnText("OK")
                                .setNegativeBtnBackground(resources.getColor(R.color.lightGrey, null))
                                .setAnimation(Animation.POP)
                                .isCancellable(false)
                                .setIcon(R.drawable.doors, Icon.Visible)
                                .OnPositiveClicked(object :
                                    com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                                    override fun OnClick() {
                                    }
                                })
                                .OnNegativeClicked(object : FancyAlertDialogListener {
                                    override fun OnClick() {
                                    }
                                })
                                .build()
                        }
                    } else {
                        // Restarts the countdown; only a product with stock can be added.
                        countDownTimer!!.cancel()
                        countDownTimer!!.start()

                        if (productItem!!.getQuantity() > 0) {
                            // Example: doors_to_open "[2]" and a product behind door 1. The dialog
                            // asks the user to empty the cart and names door 2, and OK switches
                            // the grid to door 2. A blank or "[]" list skips the check.
                            if (sp.getString("doors_to_open") != "" && JSONArray(
                                    sp.getString("doors_to_open")
                                ).length() >= 1
                                && JSONArray(sp.getString("doors_to_open")).let { doorsToOpen ->
                                    (0 until doorsToOpen.length()).none { doorsToOpen.getInt(it) == productItem.getDoor_id() }
                                }
                            ) {
                                FancyAlertDialog.Builder(activity as Activity)
                                    .setTitle("Empty cart & add products from door #" + JSONArray(sp.getString("doors_to_open"))[0])
                                    .setMessage("Products form Multiple doors are not allowed")
                                    .setNegativeBtnText("Cancel")
                                    .setPositiveBtnBackground(resources.getColor(R.color.colorPrimary, null))
                                    .setPositiveBtnText("OK")
                                    .setNegativeBtnBackground(resources.getColor(R.color.lightGrey, null))
                                    .setAnimation(Animation.POP)
                                    .isCancellable(false)
                                    .setIcon(R.drawable.remove_one, Icon.Visible)
                                    .OnPositiveClicked(object :
                                        com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                                        override fun OnClick() {
                                            doorSelected = JSONArray(sp.getString("doors_to_open"))[0].toString().toInt()
                                            fillProductView(doorSelected)
                                        }
                                    })
                                    .OnNegativeClicked(object : FancyAlertDialogListener {
                                        override fun OnClick() {
                                        }
                                    })
                                    .build()
                            } else {
                                // The cart count rises only for a product with no unit in the
                                // cart yet, so tapping add again on the same product does not
                                // count it twice.
                                if (!productKeys.containsKey(
                                        productItem.getTray_id().toString() + "," + productItem.getSku_id()
                                            .toString()
                                    )
                                ) {
                                    products!!.remove(productItem)
                                }
                                if (productItem.getSelectedQuantity() == 0) cartCount++
                                if ((offer != null &&productItem!!.getSelectedQuantity() < offer.getAllowedQty()) || productItem!!.getOffer_desc().length<=0 || productItem.getOffer_desc() == "null") {
                                    holder!!.desc.visibility = View.GONE
                                    holder!!.product_card_rl.setBackgroundColor(
                                        resources.getColor(
                                            R.color.white,
                                            null
                                        )
                                    )
                                    var value = 1
                                    productItem.setSelectedQuantity(value)
                                    productKeys.put(
                                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                            ?.toString(),
                                        productItem
                                    )
                                    // The first unit is charged at the matching offer's price while
                                    // the offer applies, else at the selling price.
                                    invoiceAmount += if (offer != null && offer.getAllowedQty() > 0) offer.getPrice() else productItem.getSelling_price()
                                } else if (offer != null && productItem.getSelectedQuantity() == offer.getAllowedQty()) {
                                    holder.product_card_rl.background =
                                        resources.getDrawable(R.drawable.button_border_green, null)
                                    holder.desc.visibility = View.VISIBLE
                                    holder.desc.text = offer.getDesc()
                                    var value = 1
                                    productItem.setSelectedQuantity(value)
                                    productKeys.put(
                                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                            ?.toString(),
                                        productItem
                                    )
                                    invoiceAmount += offer.getPrice()!!
                                } else {
                                    // Reached e.g. with no matching offer and a usable offer_desc:
                                    // the card gets the green border with that text, and the unit
                                    // is charged at the item's own offer_price.
                                    holder.product_card_rl.background =
                                        resources.getDrawable(R.drawable.button_border_green, null)
                                    holder.desc.visibility = View.VISIBLE
                                    holder.desc.text = productItem.getOffer_desc()
                                    var value = 1
                                    productItem.setSelectedQuantity(value)
                                    productKeys.put(
                                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                            ?.toString(),
                                        productItem
                                    )
                                    invoiceAmount += productItem.getOffer_price()!!
                                }
                                // Shows the picker at 1 in place of the add button and refreshes
                                // the cart bar.
                                holder.units_number.setValue(1)
                                holder.units_add.setVisibility(View.GONE)
                                holder.units_number.setVisibility(View.VISIBLE)
                                cartItemCheck()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Shows the add button or the picker by the units already selected, so a recycled card
            // matches its item.
            if (productItem.getSelectedQuantity()==0) {
                holder.units_add.setVisibility(View.VISIBLE)
                holder.units_number.setVisibility(View.GONE)
            } else {
                holder.units_add.setVisibility(View.GONE)
                holder.units_number.setVisibility(View.VISIBLE)
            }
            // The struck-through MRP is hidden only when it equals the selling price and no offer
            // applies. Example: mrp 60 and selling 50 show the currency string followed by "60"
            // struck through.
            if(productItem.getMrp() == productItem.getSelling_price() &&
                (offer == null|| productItem.getSelectedQuantity()>=offer.getAllowedQty())
            ) {
                holder.mrp.visibility = View.GONE
                holder.mrp.setText(resources.getString(R.string.Rs) + df.format(0L))
            }else{
                holder.mrp.visibility = View.VISIBLE
                holder.mrp.setText(resources.getString(R.string.Rs) + df.format(productItem.getMrp()))
                holder.mrp.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG)
            }

            // Tray numbers are shown on cards only when the stored imei contains "RM".
            if (sp.getString("imei").contains("RM")) {
                holder.tray_id.visibility = View.VISIBLE
                holder.tray_id.text = productItem.getTray_id().toString()
            }else{
                holder.tray_id.visibility = View.GONE
            }
            // Cached images live in the app-private productimages directory under the name
            // CommonUtil.md5 gives for the URL, or the raw URL if that is empty. A cached file is
            // loaded from disk; otherwise Picasso loads the URL and a background task saves a
            // copy. An empty URL gets the placeholder image.
            val cw = ContextWrapper(context)
            var imageName = CommonUtil.md5(productItem.getImage())
            if (imageName == "") {
                imageName = productItem.getImage()
            }
            val directory: File = cw.getDir("productimages", Context.MODE_PRIVATE)
            val mypath = File(
                directory.absolutePath,
                imageName
            )
            try {
                if (mypath.exists()) {
                    Picasso.get().load(mypath).placeholder(R.drawable.image_progress_loader)
                        .error(R.drawable.dummy_product_image).into(holder.product_image)
                } else {
                    if (productItem.getImage().trim().length > 0) {
                        Picasso.get().load(productItem.getImage())
                            .placeholder(R.drawable.image_progress_loader)
                            .error(R.drawable.dummy_product_image).into(holder.product_image)
                        // Cache the image in the app's productimages directory for later binds
                        doAsync {
                            try {
                                val url = URL(productItem.getImage())
                                // use closes the download stream whether or not decoding succeeds;
                                // any failure in the background task is only printed.
                                val image = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                AppUtility.saveToInternalStorage(context, image, imageName)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        holder.product_image.setImageDrawable(resources.getDrawable(R.drawable.dummy_product_image, null))
                    }
                }
            } catch (e: Exception) {
                holder.product_image.setImageDrawable(resources.getDrawable(R.drawable.dummy_product_image, null))
                e.printStackTrace()
            }

            // Out-of-stock cards are covered by the blur overlay.
            if (productItem.getQuantity() == 0) {
                holder.blur_effect.visibility = View.VISIBLE
            } else {
                holder.blur_effect.visibility = View.GONE
            }
            cartItemCheck()
        }

        /**
         * Looks up each card's views once, when the holder is created.
         */
        inner class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
            val product_title: TextView = rootView.findViewById(R.id.product_title)
            val prize: TextView = rootView.findViewById(R.id.prize)
            val units_number: NumberPicker = rootView.findViewById(R.id.units_number)
            val units_add: LinearLayout = rootView.findViewById(R.id.units_add)
            val mrp: TextView = rootView.findViewById(R.id.mrp)
            val product_image: ImageView = rootView.findViewById(R.id.product_image)
            val blur_effect: RelativeLayout = rootView.findViewById(R.id.blur_effect)
            val desc: TextView = rootView.findViewById(R.id.desc)
            val product_card_rl = rootView.findViewById<RelativeLayout>(R.id.product_card_rl)
            val tray_id = rootView.findViewById<TextView>(R.id.tray_id)
        }
    }

    /**
     * With items in the cart, shows the cart bar and toolbar badge, e.g. cartCount 2 and
     * invoiceAmount 90.0 give "2" followed by the item_amount string, and a total ending in "90".
     * It reaches the activity with !!, so it must run while the fragment is attached.
     */
    internal fun cartItemCheck() {
        if (cartCount > 0) {
            move_to_cart.visibility = View.VISIBLE
            item_count.text = cartCount.toString() + " " + resources.getString(R.string.item_amount)
            bill_amount.text =
                resources.getString(R.string.total) + " " + resources.getString(R.string.Rs) + df.format(invoiceAmount)
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.cart_count).text = cartCount.toString()
        } else {
            move_to_cart.visibility = View.GONE
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        }
    }

    /**
     * Expects entries of the form {door_id, products}. Each door number is added to doors, and
     * every product is keyed in productKeys whatever its stock, then sorted into products or
     * zeroQuantityProducts. A product that fails to parse is skipped; an empty array, or no
     * in-stock product at all, shows the error screen.
     */
    private fun getObjectFromJson(doorProductsArray: JSONArray) {
        try {
            if (doorProductsArray.length() == 0) {
                handleProductNotFound("")
            } else {
                // Both lists are replaced, so a reload does not stack items onto the lists from an
                // earlier load.
                products = ArrayList()
                zeroQuantityProducts = ArrayList()
                for (i in 0..doorProductsArray.length() - 1) {
                    val doorsObject: JSONObject = doorProductsArray.getJSONObject(i)
                    val doorNo = doorsObject.get("door_id").toString().toInt()
                    doors.add(doorNo)
                    val tempProductList: JSONArray = doorsObject.getJSONArray("products")
                    for (j in 0..tempProductList.length() - 1) {
                        try {
                            val productItemobj: JSONObject = tempProductList.getJSONObject(j)
                            val productItem: ProductItem = ProductItem()
                            // opt(...).toString().toInt() accepts ids sent as numbers or as
                            // numeric strings, such as 4 or "4". A missing id gives "null", which
                            // fails to convert and skips that product.
                            productItem.setTray_id(productItemobj.opt("tray_id").toString().toInt())
                            productItem.setSku_id(productItemobj.opt("sku_id").toString().toInt())
                            productItem.setName(productItemobj.optString("name").toString())
                            productItem.setImage(productItemobj.optString("image").toString())
                            try {
                                productItem.setMrp(productItemobj.optDouble("mrp", 0.0))
                                productItem.setSelling_price(
                                    productItemobj.optDouble("selling_price", 0.0)
                                )
                                productItem.setQuantity(productItemobj.optInt("quantity"))
                                productItem.setDiscount(productItemobj.optInt("discount"))
                                productItem.setOffer_price(productItemobj.optDouble("offer_price", 0.0))
                                productItem.setOffer_desc(productItemobj.optString("offer_desc", ""))
                                productItem.setDoor_id(doorNo)
                                if (productItem.getQuantity() > 0) {
                                    productKeys.put(
                                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                            ?.toString(), productItem
                                    )
                                    products!!.add(productItem)
                                } else {
                                    productKeys.put(
                                        productItem.getTray_id()?.toString() + "," + productItem.getSku_id()
                                            ?.toString(), productItem
                                    )
                                    zeroQuantityProducts!!.add(productItem)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (products!!.size != 0) {
                    activity?.runOnUiThread {
                        // The answer may come after the user has left; with no view, nothing is
                        // drawn.
                        if (view == null) return@runOnUiThread
                        product_loader.visibility = View.GONE
                        product_layout.visibility = View.VISIBLE
                        fillDoorList()
                        fillProductView(doorSelected)
                    }
                } else {
                    handleProductNotFound("No product found")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleProductNotFound("")
        }
    }
}
