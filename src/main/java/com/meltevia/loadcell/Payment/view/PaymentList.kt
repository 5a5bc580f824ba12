/*
 * Lists payment methods for the current cart, sends the chosen one to a gateway through
 * PaymentModel and switches screens on its answer. initVariables derives the payable total from
 * wallet and cart values in shared preferences. setUpPayment then builds sectioned rows from the
 * stored gateway JSON, enabling each row from eligibility strings in the same preferences. A
 * 2-second poll rebuilds the rows until LazyPay, Ola and Qwikcilver values appear, and a 90-second
 * timer returns to OtpPhoneFragment. proceedtoPay stores payment_type, which
 * updateSendPaymentResponse uses to route; LazyPay and Ola then debit and wait for a debit
 * callback. Each fragment replacement here follows cancelTimers.
 */
package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Pojos.PaymentLists
import com.meltevia.loadcell.Pojos.Payments
import com.meltevia.loadcell.R
import com.meltevia.loadcell.ScanCard.view.ScanCardFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.jetbrains.anko.doAsync
import com.razorpay.Checkout
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class PaymentList : BaseFragment(), PaymentPresenter {

    /**
     * Preference store "Load_cell_data". The screen reads prices, eligibility strings, the gateway
     * list and the session from it. It writes payment_type, payment_selected and amount_to_debit
     * back, and updateSendPaymentResponse reads payment_type again to pick the next screen.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Cart price plus any wallet debt. It is set once in initVariables and shown as the payable
     * amount. The Razorpay branch uses it for the charge, and debitAmt lowers it to the fraction
     * left after a whole-number debit.
     */
    internal var totalAmount = 0.0
    /**
     * Debt from a negative wallet balance, kept as a positive number: a balance of -20 gives 20,
     * and a balance of zero or more gives 0.
     */
    private var pendingAmt = 0.00
    private var cartAmount = 0.0
    internal var walletBalance = 0.0
    /**
     * Formats with at most one decimal and no trailing zero: 120.0 prints "120" and 45.75 prints
     * "45.8".
     */
    internal var df = DecimalFormat("###.#")
    internal lateinit var paymentModel: PaymentModel
    /**
     * Scratch list for the section being built in setUpPayment. After each section it is replaced
     * rather than cleared, so the PaymentSection that received it keeps its rows.
     */
    internal var paymentlist = ArrayList<Payment>()
    private var adapter: SectionedRecyclerViewAdapter? = null
    internal var countDownTimer: CountDownTimer? = null
    /**
     * 90-second inactivity timeout started in initVariables. Most choices in proceedtoPay cancel
     * it, and when it finishes it sends the user back to OtpPhoneFragment.
     */
    internal var payment_timer: CountDownTimer? = null
    internal var lp_transaction_timer: CountDownTimer? = null
    /**
     * 60-second limit on the Ola web view. showOlaWebView creates it, and updateOlaLink cancels it
     * with !!, so that callback expects showOlaWebView to have run.
     */
    internal var ola_transaction_timer: CountDownTimer? = null
    /**
     * 2-second poll timer. initVariables creates it, but only setUpAdapter and doPoll start it,
     * and doPoll restarts it while any eligibility flag is still false.
     */
    internal var eligibilityTimer: CountDownTimer? = null
    /**
     * 5-second delay before openPayment after a failed Ola link or a failed debit.
     */
    internal var errorTimer: CountDownTimer? = null
    @JvmField internal var ErrorTimer: CountDownTimer? = null
    /**
     * 5-second delay before returning to SetupFragment when no payment list can be shown.
     */
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Sections parsed from the "active_payment_gateway" JSON, each holding a header string and its
     * Payments items.
     */
    private var payments = ArrayList<PaymentLists>()
    /**
     * Each flag becomes true once its preference has been seen non-empty by doPoll. For LazyPay
     * and Ola, setUpPayment also sets it when the value is not_eligible. Polling continues while
     * any of the three is false.
     */
    private var lpEligibleCheck = false
    private var olaEligibleCheck = false
    private var qwikcilverInitiateCheck = false
    /**
     * Filled from "user_phone" by setUpPayment. It must run before loadOlaWebView or the Razorpay
     * branch reads this property, because reading an uninitialized lateinit throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var phone: String
    internal var lastCheckedRB: RadioButton? = null
    internal var index = 100
    internal var selectedpay = ""


    /**
     * Row model built in setUpPayment from a parsed Payments item and the eligibility preferences,
     * then read by PaymentSection when binding. enabled false dims the row for the names
     * onBindItemViewHolder checks, faded paints it gray, and tnc marks a LazyPay user whose
     * eligibility is "new". paymentIcon is a drawable resource id and stays 0 for names without an
     * icon case.
     */
    class Payment {
        var tnc = false
        var paymentIcon = 0
        var paymentName = ""
        var paymentLabel = ""
        var amount = ""
        var enabled: Boolean = true
        var faded: Boolean = false
        var paymentDesc: String = ""
    }

    /**
     * No separate view presenter is supplied. This fragment itself receives the model's results,
     * because it is the PaymentPresenter handed to PaymentModel.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_payment_list
    }

    /**
     * Sets up the screen in a fixed order: activity chrome and immersive mode, preference reset,
     * model creation, the 90-second timeout, the camera start, then the amount math and
     * setUpPayment.
     */
    override fun initVariables(view: View) {

        // The toolbar, heading, logo and cart live in the activity layout, so they are found
        // through activity; activity!! throws if the fragment is detached.
        val toolbar = activity!!.findViewById<View>(R.id.toolbar_wrap)
        toolbar.visibility = View.VISIBLE
        (activity as MainActivity).showBackBtn()

        val heading = activity!!.findViewById<TextView>(R.id.toolbar_heading)
        heading.visibility = View.VISIBLE
        heading.text = getString(R.string.payment_method_text)

        val logo = activity!!.findViewById<ImageView>(R.id.logo)
        logo.visibility = View.GONE

        val cart = activity!!.findViewById<RelativeLayout>(R.id.cart_card)
        cart.visibility = View.GONE
        hideNavigation()
        // Resets amount_to_debit to "0" on each load; proceedtoPay later overwrites it with the
        // add-money text.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("amount_to_debit", "0")
        // PaymentModel gets this fragment as its presenter, so its network results return through
        // the update and handle overrides below.
        paymentModel = PaymentModel(view.context, this)

        EventLogger.addEvent(context!!, Event.PAYMENT_PAGE_LOADED, HashMap())

        // Starts at once. Every path that leaves this screen cancels it, because otherwise its
        // finish would still replace the current screen 90 seconds later.
        payment_timer = object : CountDownTimer(90000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                cancelTimers()
                EventLogger.addEvent(context!!, Event.PAYMENT_TIMEOUT, HashMap())
                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
        }.start()

        // Not started here; setUpAdapter starts it once the list is shown. Each finish polls only
        // if the LazyPay, Ola or Qwikcilver status is still unknown.
        eligibilityTimer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck) doPoll()
            }
        }

        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(BackClickListener(this))
        val sessionId = sp.getString("session_id")

        // Starts the camera at most once per session. session_id is copied to "start_cam" before
        // startCamera, so reopening this screen in the same session skips the call. A session_id
        // of length 0 or 1 also skips it.
        if (sessionId.length > 1 && sp.getString("start_cam") != sessionId) {
            // Runs on an Anko background thread. Exceptions are only printed, and start_cam is
            // already written by then, so a failed start is not retried for that session.
            doAsync {
                try {
                    sp.addString("start_cam", sessionId)
                    paymentModel.startCamera()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // No balance is fetched for a user who gave the number after the cart (product landing).
        walletBalance = sp.getString("wallet_balance").toDoubleOrNull() ?: 0.0
        // Example: wallet_balance -20 gives pendingAmt 20; a balance of 35 gives 0 and is not
        // subtracted from the total here.
        pendingAmt = if (walletBalance < 0) {
            -1 * walletBalance
        } else {
            0.00
        }
        cartAmount = sp.getString("calculated_price").toDouble()
        // Example: cart 100 with pendingAmt 20 gives totalAmount 120, shown as "Amount Payable : ₹
        // 120".
        totalAmount = cartAmount + pendingAmt
        val amountPayable = requireView().findViewById<TextView>(R.id.amount_payable_tv)
        amountPayable.text = "Amount Payable : \u20B9 " + df.format(totalAmount)
        // The list is built last, after walletBalance is set, because the Neuu row label reads it.
        setUpPayment()
    }

    /**
     * Stops all eight timer fields and skips the null ones; cancelling a CountDownTimer that is
     * idle or already finished has no effect. It is called before each fragment replacement in
     * this file, so no timer of the old screen fires afterwards.
     */
    fun cancelTimers() {
        try {
            if (countDownTimer != null) countDownTimer!!.cancel()
            if (payment_timer != null) payment_timer!!.cancel()
            if (lp_transaction_timer != null) lp_transaction_timer!!.cancel()
            if (ola_transaction_timer != null) ola_transaction_timer!!.cancel()
            if (eligibilityTimer != null) eligibilityTimer!!.cancel()
            if (errorTimer != null) errorTimer!!.cancel()
            if (ErrorTimer != null) ErrorTimer!!.cancel()
            if (timedOutTimer != null) timedOutTimer!!.cancel()

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("PaymentList - $Unit")
        }
    }

    /**
     * Marks each pending flag true once its preference holds any non-empty value, and rebuilds the
     * list if any flag changed, so a row enabled by a late eligibility answer appears without user
     * action. Example: user_lp_eligibility goes from "" to "repeat" between ticks; lpEligibleCheck
     * turns true, setUpPayment rebuilds, and polling goes on while Ola or Qwikcilver is still
     * empty.
     */
    private fun doPoll() {
        var reset = false
        if (!lpEligibleCheck) {
            if (sp.getString("user_lp_eligibility") != "") {
                lpEligibleCheck = true
                reset = true
            }
        }
        if (!olaEligibleCheck) {
            if (sp.getString("user_ola_eligibility") != "") {
                olaEligibleCheck = true
                reset = true
            }
        }
        if (!qwikcilverInitiateCheck) {
            if (sp.getString("qwikcilver_initiate") != "") {
                qwikcilverInitiateCheck = true
                reset = true
            }
        }

        if (reset) {
            Log.d("Eligibity doPoll", "resetting")
            setUpPayment()
        }

        // Once all three flags are true, polling stops for this fragment instance.
        if (!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck) {
            eligibilityTimer?.start()
        }
    }

    /**
     * Parses the stored gateway JSON: an array of objects with "header" and a "payments" array.
     * Each entry needs "name", "label" and an integer "active", with optional "description" and
     * "faded". A missing required key throws JSONException, which is printed and leaves payments
     * with the sections parsed so far. An empty array keeps the earlier payments, and an empty
     * preference calls handlePaymentNotFound.
     */
    private fun getPaymentList() {
        if (sp.getString("active_payment_gateway") != "") {
            try {
                val res = sp.getString("active_payment_gateway")
                val responseObj = JSONArray(res)
                if (responseObj.length() != 0) {
                    payments = ArrayList()
                    for (index in 0 until responseObj.length()) {
                        val jsonObject = responseObj.getJSONObject(index)
                        val header = PaymentLists()
                        val headerText = jsonObject.getString("header")
                        header.setHeader(headerText)
                        val paymentList = ArrayList<Payments>()
                        val paymentsArray = jsonObject.getJSONArray("payments")
                        if (paymentsArray.length() != 0) {
                            for (j in 0 until paymentsArray.length()) {
                                val paymentObj = paymentsArray.getJSONObject(j)
                                val payment = Payments()
                                val name = paymentObj.getString("name")
                                payment.setName(name)
                                val label: String = paymentObj.getString("label")
                                payment.setLabel(label)
                                val status: Int = paymentObj.getInt("active")
                                payment.setStatus(status)
                                val desc = paymentObj.optString("description")
                                payment.setDesc(desc)
                                // faded defaults to false when the key is absent.
                                payment.setFaded(paymentObj.optBoolean("faded", false))
                                paymentList.add(payment)
                            }
                        }
                        header.setItems(paymentList)
                        payments.add(header)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else handlePaymentNotFound()
    }

    /**
     * Rebuilds the whole adapter from preferences on each call, which lets doPoll call it again
     * when eligibility values change. Only items with active == 1 become rows. A section whose
     * items list holds one or no entries, counting inactive ones, is not added and triggers
     * handlePaymentNotFound. Each name sets its own icon and may disable its row from its
     * eligibility preference.
     */
    internal fun setUpPayment() {

        // Refreshed on every rebuild; loadOlaWebView and the Razorpay branch read phone.
        phone = sp.getString("user_phone")

        getPaymentList()
        if (payments.size > 0) {
            activity?.runOnUiThread(AddMoneyLayoutRunnable(this))
            adapter = SectionedRecyclerViewAdapter()
            payments.forEach { it ->
                val header = it.getHeader()
                val paymentMethodList = it.getItems()
                // getPaymentList calls setItems for every section it parses, so the !! holds for
                // sections built there.
                if (paymentMethodList!!.size > 1) {
                    paymentMethodList.forEach {
                        if (it.getStatus() == 1) {
                            val temp = Payment()
                            temp.paymentLabel = it.getLabel()!!
                            temp.paymentName = it.getName()!!
                            temp.enabled = true
                            temp.faded = it.getFaded()
                            if (it.getDesc() != "") {
                                temp.paymentDesc = it.getDesc()
                            } else {
                                temp.paymentDesc = ""
                            }

                            when {
                                // A "new" user gets tnc. An empty or not_eligible value, in any
                                // case, disables the row. lpEligibleCheck becomes true here only
                                // for not_eligible, so an empty value keeps the poll waiting.
                                // "new" and "repeat" leave the row enabled and leave the flag for
                                // doPoll to set.
                                it.getName() == "LazyPay" -> {
                                    temp.paymentIcon = R.drawable.logo_lazypay_payment

                                    if(sp.getString("user_lp_eligibility") == "new") temp.tnc = true

                                    if (sp.getString("user_lp_eligibility") == "" || sp.getString("user_lp_eligibility").equals("not_eligible", true)) {
                                        lpEligibleCheck = sp.getString("user_lp_eligibility") != ""
                                        temp.enabled = false
                                    }
                                }
                                // An empty or not_eligible value disables the row. Any other value
                                // except "new", such as "repeat", copies ola_eligible_amt into
                                // amount.
                                it.getName() == "Ola" -> {
                                    temp.paymentIcon = R.drawable.unnamed
                                    if (sp.getString("user_ola_eligibility") == "" || sp.getString("user_ola_eligibility").equals("not_eligible", true)) {
                                        olaEligibleCheck = sp.getString("user_ola_eligibility") != ""
                                        temp.enabled = false
                                    }
                                    else if(sp.getString("user_ola_eligibility") != "new"){
                                        temp.amount = sp.getString("ola_eligible_amt")
                                    }
                                }
                                // An empty or not_eligible value disables the row. "new" or
                                // "repeat" copy min_wall_bal as text into amount. Other values,
                                // such as low_balance, leave the row enabled with no amount.
                                it.getName() == "PayTM_WALLET" -> {
                                    temp.paymentIcon = R.drawable.paytm_logo
                                    if (sp.getString("user_paytm_eligibility") == "" || sp.getString("user_paytm_eligibility").equals("not_eligible", true)) {
                                        temp.enabled = false
                                    }
                                    else if (sp.getString("user_paytm_eligibility") == "new" || sp.getString("user_paytm_eligibility") == "repeat"){
                                        temp.amount = sp.getInt("min_wall_bal").toString()
                                    }
                                }
                                // The label shows the wallet balance: a balance of 25.5 gives
                                // "<label> (₹25.5)". A negative balance, which initVariables
                                // already added to totalAmount as debt, drops the amount and
                                // disables the row.
                                it.getName() == "Neuu" -> {
                                    temp.paymentIcon = R.drawable.new_logo
                                    temp.paymentLabel = "${it.getLabel()} (\u20B9${df.format(walletBalance)})"

                                    if (walletBalance < 0) {
                                        temp.paymentLabel = "${it.getLabel()}"
                                        temp.enabled = false
                                    }
                                }
                                it.getName() == "PayTM" -> temp.paymentIcon = R.drawable.paytm_logo
                                // PhonePe and UPI share one icon, and proceedtoPay routes both
                                // through the phonepe gateway.
                                it.getName() == "PhonePe" || it.getName() == "UPI" -> temp.paymentIcon =
                                    R.drawable.phone_pe_715_x_715
                                it.getName() == "Whatsapp" -> temp.paymentIcon =
                                    R.drawable.ic_whatsapp
                                it.getName() == "Truecaller" -> temp.paymentIcon =
                                    R.drawable.ic_truecaller_logo
                                it.getName() == "BHIM" -> temp.paymentIcon = R.drawable.ic_bhim
                                it.getName() == "GooglePay" -> temp.paymentIcon =
                                    R.drawable.ic_google_pay_or_tez
                                // Card and Sodexo both read cards_eligibility. They are enabled
                                // unless it is empty or not_eligible in any case.
                                it.getName() == "Card" -> {
                                    temp.paymentIcon = R.drawable.credit_card
                                    temp.enabled =
                                        !(sp.getString("cards_eligibility") == "" || sp.getString("cards_eligibility").equals("not_eligible",true))
                                }
                                it.getName() == "Sodexo" -> {
                                    temp.paymentIcon = R.drawable.ic_sodexo
                                    temp.enabled =
                                        !(sp.getString("cards_eligibility") == "" || sp.getString("cards_eligibility").equals("not_eligible",true))
                                }
                                // Enabled only when qwikcilver_initiate is exactly "success". Any
                                // other non-empty value disables the row, although doPoll then
                                // stops waiting for it.
                                it.getName() == "Qwikcilver" -> {
                                    temp.paymentIcon = R.drawable.qwikcilver
                                    temp.enabled = sp.getString("qwikcilver_initiate") == "success"
                                }
                            }
                            paymentlist.add(temp)
                        }
                    }
                    val section = PaymentSection(header, paymentlist)
                    adapter!!.addSection(section)
                    // Replacing the list instead of calling clear() keeps the rows the section
                    // just received.
                    paymentlist = ArrayList<Payment>()
                } else {
                    handlePaymentNotFound()
                }
            }
            setUpAdapter()
        } else {
            handlePaymentNotFound()
        }
    }

    /**
     * Shortfall = cartAmount - walletBalance. Cart 100 with wallet 30 gives 70. Cart 100 with
     * wallet -20 (pendingAmt 20) gives 120. The price label truncates with toInt (70.9
     * shows 70), while the edit field gets the full double text ("70.0").
     */
    private fun setAddMoneyLayout() {
        // Runs on the UI thread; runOnUiThread executes at once when the caller is already there.
        activity?.runOnUiThread {
            val balance = requireView().findViewById<Button>(R.id.balance)
            balance.text = "\u20B9 ${df.format(walletBalance)}"
            val price = requireView().findViewById<TextView>(R.id.price)
            val spanString =
                SpannableString("\u20B9${(cartAmount - walletBalance).toInt()}")
            spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
            price.text = spanString
            val addMoney = requireView().findViewById<EditText>(R.id.add_money)
            addMoney.text = Editable.Factory.getInstance()
                .newEditable((cartAmount - walletBalance).toString())
            Log.d("Balance:","${walletBalance}")
            // Moves the cursor to the end of the prefilled amount so typing extends it.
            addMoney.setSelection(addMoney.text.length)
            // Tapping the underlined price clears focus, then after 100 ms resets the field to the
            // whole-number shortfall: cart 100 with wallet 29.5 gives "70".
            price.setOnClickListener {
                addMoney.clearFocus()
                it.postDelayed({ addMoney.setText("${(cartAmount - walletBalance).toInt()}") }, 100)
            }

            val scrollView = requireView().findViewById<ScrollView>(R.id.scroll_view)

            // Each edit scrolls to the bottom. The scroll is posted so it runs after the current
            // text change has been handled.
            addMoney.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                }
            })
        }
    }

    /**
     * Swaps the list for the no_item view. After 5 seconds it logs PAYMENT_ERROR and replaces the
     * screen with SetupFragment. The finish checks activity, so it does nothing if the fragment
     * has been detached in the meantime.
     */
    private fun handlePaymentNotFound() {
        requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.no_item).visibility = View.VISIBLE
        timedOutTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (activity != null) {
                    cancelTimers()
                    EventLogger.addEvent(context!!, Event.PAYMENT_ERROR, HashMap())
                    (activity as MainActivity).fragmentReplace(SetupFragment())
                    (activity as MainActivity).hideError()
                }
            }
        }.start()
    }

    /**
     * Hides the soft keyboard and enters sticky immersive mode with the status and navigation bars
     * hidden; with the sticky flag, bars swiped into view hide again by themselves. Exceptions,
     * such as a missing activity or view, are printed and ignored.
     */
    internal fun hideNavigation() {
        try {
            val imm =
                (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
            imm.hideSoftInputFromWindow(this.requireView().windowToken, 0)
            val decorView = activity!!.window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One header plus its payment rows inside the SectionedRecyclerViewAdapter. The row and header
     * layouts come from the SectionParameters builder, and setUpPayment creates one section per
     * parsed JSON group.
     */
    inner class PaymentSection(
        internal var title: String, internal var paymentList: ArrayList<Payment>
    ) :
        StatelessSection(
            SectionParameters.builder()
                .itemResourceId(R.layout.payment_item_list)
                .headerResourceId(R.layout.list_header)
                .build()
        ) {


        /**
         * Gives code that holds a section access to the enclosing fragment.
         */
        val fragment get() = this@PaymentList

        /**
         * Counts only rows; the library adds the header itself.
         */
        override fun getContentItemsTotal(): Int {
            return paymentList.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        /**
         * Binds one row: label, icon, optional description, then name-specific icon size and
         * margins in raw pixels, then dimming for disabled rows of the names that check enabled.
         * Alpha, text color, radio visibility and background are set on every bind because holders
         * are reused between rows.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val payments = paymentList[position]
            itemHolder.paymentNameItem.text = payments.paymentLabel
            itemHolder.paymentIconItem.setImageResource(payments.paymentIcon)
            var layout: RelativeLayout.LayoutParams
            // A reused row may have been dimmed for a disabled method.
            itemHolder.paymentIconItem.alpha = 1f
            itemHolder.paymentNameItem.setTextColor(resources.getColor(R.color.black, null))
            itemHolder.rb.visibility = View.VISIBLE

            // The description view is shown only for a non-empty description.
            if(payments.paymentDesc == "" && payments.paymentDesc.length < 2){
                itemHolder.paymentDesc.visibility = View.GONE
            }else{
                itemHolder.paymentDesc.visibility = View.VISIBLE
                itemHolder.paymentDesc.text = (payments.paymentDesc)
            }
            when {
                // A disabled row gets 0.2 icon alpha, light gray text and a radio button set to
                // INVISIBLE rather than GONE, so the row keeps its layout space.
                payments.paymentName == "Ola" -> {
                    layout = RelativeLayout.LayoutParams(61, 61)
                    layout.setMargins(75, 11, 0, 11)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE

                    }
                }
                payments.paymentName == "LazyPay" -> {
                    layout = RelativeLayout.LayoutParams(50, 50)
                    layout.setMargins(80, 22, 0, 17)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
                payments.paymentName == "PayTM_WALLET" -> {
                    layout = RelativeLayout.LayoutParams(96, 32)
                    layout.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
                payments.paymentName == "PayTM" -> {
                    layout = RelativeLayout.LayoutParams(96, 32)
                    layout.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "PhonePe" || payments.paymentName == "UPI" -> {
                    layout = RelativeLayout.LayoutParams(50, 50)
                    layout.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "Whatsapp" || payments.paymentName == "UPI" -> {
                    layout = RelativeLayout.LayoutParams(50, 50)
                    layout.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "BHIM" -> {
                    layout = RelativeLayout.LayoutParams(120, 60)
                    layout.setMargins(35, 10, 0, 10)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "Truecaller" -> {
                    layout = RelativeLayout.LayoutParams(92, 32)
                    layout.setMargins(47, 19, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "GooglePay" -> {
                    layout = RelativeLayout.LayoutParams(50, 50)
                    layout.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "Sodexo" -> {
                    layout = RelativeLayout.LayoutParams(92, 32)
                    layout.setMargins(47, 19, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                }
                payments.paymentName == "Neuu" -> {
                    layout = RelativeLayout.LayoutParams(96, 49)
                    layout.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE

                    }
                }
                payments.paymentName == "Card" -> {
                    layout = RelativeLayout.LayoutParams(61, 49)
                    layout.setMargins(70, 16, 0, 18)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
                payments.paymentName == "Qwikcilver" -> {
                    layout = RelativeLayout.LayoutParams(92, 32)
                    layout.setMargins(47, 19, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = layout
                    if (!payments.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE

                    }
                }
            }
            // A new listener is attached on each bind with the current position and row, so a
            // reused view acts on the row it now shows.
            itemHolder.rootView.setOnClickListener(PaymentItemClickListener(this, position, payments, itemHolder))
            // Resets to white first, so a reused view that showed a faded row does not stay gray.
            itemHolder.layout.setBackgroundColor(resources.getColor(R.color.white,null))
            if(payments.faded)
                itemHolder.layout.setBackgroundColor(resources.getColor(R.color.gray,null))
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * Sets the section title from the JSON "header" string.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder

            headerHolder.header?.text = title
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView? = view.findViewById<View>(R.id.header) as TextView
    }

    /**
     * Looks up the row's views once per holder. rootView receives the click listener, and layout
     * receives the background color.
     */
    inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val paymentIconItem: ImageView = itemView.findViewById(R.id.payment_icon)
        val paymentNameItem: TextView = itemView.findViewById(R.id.payment_name)
        val paymentDesc: TextView = itemView.findViewById(R.id.payment_desc)
        val layout: RelativeLayout = itemView.findViewById(R.id.list_content)
        val rb: RadioButton = itemView.findViewById(R.id.rb)
    }

    /**
     * Hides the debit progress layout, shows the list, and installs a vertical LinearLayoutManager
     * with the line_divider drawable between rows.
     */
    private fun setUpAdapter() {
        requireView().findViewById<RelativeLayout>(R.id.debit_layout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.VISIBLE
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.paymentRecyclerView)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration =
            DividerItemDecoration(recyclerView.context, linearLayoutManager.orientation)
        dividerItemDecoration.setDrawable(
            resources.getDrawable(
                R.drawable.line_divider,
                null
            )
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = adapter
        // The eligibility timer needs initVariables to have created it, since !! throws otherwise.
        if (!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck) eligibilityTimer!!.start()
    }


    /**
     * Handles a chosen method. It saves the add-money text as amount_to_debit, logs the selection,
     * then per name records payment_type, which later routes updateSendPaymentResponse, and
     * payment_selected, which names the specific app or card. Then it asks PaymentModel for the
     * gateway. An unknown name returns after the amount and the event are already recorded, and
     * any exception is only printed.
     */
    fun proceedtoPay(payment: String) {
        val addMoney = requireView().findViewById<EditText>(R.id.add_money)
        sp.addString("amount_to_debit", addMoney.text.toString())

        EventLogger.addEvent(context!!, Event.PAYMENT_SELECTED, HashMap())

    try {
        when (payment) {
            "" -> {
                // An empty choice clears both keys and restores the toolbar and list without
                // contacting a gateway.
                sp.addString("payment_type", "")
                sp.addString("payment_selected", "")
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.VISIBLE
            }

            "LazyPay" -> {
                EventLogger.addEvent(context!!, Event.LAZYPAY_SELECTED, HashMap())
                sp.addString("payment_type", "lazypay")
                sp.addString("payment_selected", "lazypay")

                // These checks are case-sensitive. "repeat" users go straight to the gateway, and
                // any value other than "new" or "repeat" only shows a toast.
                if (sp.getString("user_lp_eligibility").equals("new")) {
                    EventLogger.addEvent(context!!, Event.LAZYPAY_NEW_USER, HashMap())
                    hideNavigation()
                    // First-time users must accept the terms and link LazyPay by OTP first.
                    activity!!.runOnUiThread(ShowPopUpRunnable(this))

                } else if (sp.getString("user_lp_eligibility").equals("repeat")) {
                    hideNavigation()
                    paymentModel.sendPaymentGateway("lazypay")

                } else {
                    Toast.makeText(
                        context,
                        "You are not eligible for LazyPay",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            "PayTM_WALLET" -> {
                // PayTM_WALLET, PayTM and LazyPay leave the 90-second payment_timer running.
                sp.addString("payment_type", "paytm_wallet")
                sp.addString("payment_selected", "paytm_wallet")
                paymentModel.sendPaymentGateway("paytm_wallet")
            }
            "PayTM" -> {
                EventLogger.addEvent(context!!, Event.PAYTM_SELECTED, HashMap())
                sp.addString("payment_type", "paytm")
                sp.addString("payment_selected", "paytm")
                paymentModel.sendPaymentGateway("paytm")
            }
            "Neuu" -> {
                EventLogger.addEvent(context!!, Event.NEUU_WALLET_SELECTED, HashMap())
                sp.addString("payment_type", "neuu_wallet")
                sp.addString("payment_selected", "neuu_wallet")
                // Neuu cancels every timer before its request, not only payment_timer.
                cancelTimers()
                paymentModel.sendPaymentGateway("neuu_wallet")
            }
            "Truecaller" -> {
                EventLogger.addEvent(context!!, Event.TRUECALLER_SELECTED, HashMap())
                payment_timer!!.cancel()
                // Truecaller, BHIM, PhonePe, GooglePay, UPI and Whatsapp all use payment_type upi
                // and the phonepe gateway; only payment_selected tells them apart, and UPI records
                // the same "phonepe" as PhonePe.
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "truecaller")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "BHIM" -> {
                EventLogger.addEvent(context!!, Event.BHIM_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "bhim")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "PhonePe" -> {
                EventLogger.addEvent(context!!, Event.PHONEPE_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "phonepe")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "GooglePay" -> {
                EventLogger.addEvent(context!!, Event.GOOGLE_PAY_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "googlepay")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "UPI" -> {
                EventLogger.addEvent(context!!, Event.PHONEPE_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "phonepe")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "Whatsapp" -> {
                EventLogger.addEvent(context!!, Event.WHATSAPP_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "upi")
                sp.addString("payment_selected", "whatsapp")
                paymentModel.sendPaymentGateway("phonepe")
            }
            "RazorPay" -> {
                EventLogger.addEvent(context!!, Event.RAZORPAY_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "razorpay")
                sp.addString("payment_selected", "razorpay")
                paymentModel.sendPaymentGateway("razorpay")
                // The toolbar and list hide at once, while Checkout opens only after
                // updateSendPaymentResponse gets a true status.
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.GONE
            }
            "Card" -> {
                EventLogger.addEvent(context!!, Event.JUSPAY_SELECTED, HashMap())
                payment_timer!!.cancel()
                // Card and Sodexo share payment_type card and the juspay gateway, and differ only
                // in payment_selected.
                sp.addString("payment_type", "card")
                sp.addString("payment_selected", "card")
                paymentModel.sendPaymentGateway("juspay")
            }
            "Sodexo" -> {
                EventLogger.addEvent(context!!, Event.JUSPAY_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "card")
                sp.addString("payment_selected", "sodexo")
                paymentModel.sendPaymentGateway("juspay")
            }
            "Qwikcilver" -> {
                EventLogger.addEvent(context!!, Event.QWIKCILVER_SELECTED, HashMap())
                payment_timer!!.cancel()
                sp.addString("payment_type", "qwikcilver")
                sp.addString("payment_selected", "Qwikcilver")
                paymentModel.sendPaymentGateway("Qwikcilver")
            }

            "Ola" -> {
                EventLogger.addEvent(context!!, Event.OLA_SELECTED, HashMap())
                sp.addString("payment_type", "ola")
                sp.addString("payment_selected", "ola")

                // New users link first in the web view, and repeat users go straight to the
                // gateway. Any other value stops after the keys and events are recorded.
                if (sp.getString("user_ola_eligibility").equals("new")) {
                    EventLogger.addEvent(context!!, Event.OLA_NEW_USER, HashMap())
                    loadOlaWebView()
                } else {
                    if (sp.getString("user_ola_eligibility").equals("repeat")) {
                        hideNavigation()
                        paymentModel.sendPaymentGateway("ola")
                    }
                }
            }
            else -> {
                return
            }
        }
    }catch(e:Exception){
        e.printStackTrace()
    }

    }


    /**
     * Reads session_id on a background thread, then on the UI thread shows the Ola web view. It
     * loads the eligibility page with phone, the base_url value as device_id, min_wall_bal as
     * amount and the session id as query parameters. An empty session_id leaves the screen
     * unchanged. The outcome is judged only from URLs reported by onPageFinished.
     */
    fun loadOlaWebView() {
        doAsync {
            val session_id = sp.getString("session_id")
            this@PaymentList.activity?.runOnUiThread {
                if (session_id.isNotEmpty()) {
                    showOlaWebView()
                    // Watches the Ola linking pages to detect success, cancel and error
                    requireView().findViewById<WebView>(R.id.ola_web).webViewClient = object : WebViewClient() {
                        // Each page stays hidden until it finishes loading, so partly loaded pages
                        // are not shown.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            view?.visibility = View.GONE
                            super.onPageStarted(view, url, favicon)
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            view?.visibility = View.VISIBLE
                            activity!!.findViewById<ProgressBar>(R.id.webview_loader).visibility =
                                View.GONE
                            super.onPageFinished(view, url)
                            url?.let {
                                Log.d("urlis", url)
                                // The callback check comes first, so a callback URL counts as
                                // success even if it contains "cancel" or "error". A URL
                                // containing both words counts as a cancel and logs no failure
                                // event.
                                if (url.contains("https://pay.example/v1/lc/ola/callback/")) {
                                    olaSuccessPage()
                                } else {
                                    if (url.contains("cancel")) {
                                        openPayment()
                                    } else if (url.contains("error")) {
                                        EventLogger.addEvent(context!!, Event.OLA_LINK_FAILED, HashMap())
                                        openPayment()
                                    }
                                }
                            }
                        }
                    }
                    requireView().findViewById<WebView>(R.id.ola_web).loadUrl("https://pay.example/v1/lc/ola/eligibility/?phone=$phone&device_id=${sp.getString("base_url")}&name=Shopfront&amount=${sp.getString("min_wall_bal")}&session_id=$session_id")
                }
            }
        }
    }

    /**
     * Stops the 90-second timeout and the eligibility poll, then starts a 60-second limit after
     * which a fresh PaymentList replaces this one. The list, heading text, logo, cart and debit
     * layout are hidden, leaving the web view and the back button. It touches views and creates a
     * timer, so it runs on the UI thread, as loadOlaWebView calls it.
     */
    fun showOlaWebView() {
        try {
            payment_timer!!.cancel()
            if (eligibilityTimer != null) eligibilityTimer?.cancel()
            ola_transaction_timer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    cancelTimers()
                    (activity as MainActivity).fragmentReplace(PaymentList())
                }
            }.start()

            activity?.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.toolbar_heading)?.text = ""
            activity?.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.logo)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.cart_card)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.debit_layout).visibility = View.GONE
            requireView().findViewById<WebView>(R.id.ola_web)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.back_btn)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the model for the link status of user_phone; the answer arrives in updateOlaLink.
     */
    internal fun checkStatus() {
        paymentModel.olaLinkStatus(sp.getString("user_phone"))
    }

    /**
     * Callback for olaLinkStatus. It first cancels the 60-second Ola timer, which must exist from
     * showOlaWebView. Then, on the UI thread, it hides the loader and continues with
     * olaSuccessPage or handleOlaLinkFail.
     */
    override fun updateOlaLink(res: Boolean) {
        ola_transaction_timer!!.cancel()

        activity!!.runOnUiThread {
            try {
                Timber.d("ola link response:$res")
                activity!!.findViewById<ProgressBar>(R.id.webview_loader).visibility = View.GONE
                if (res) {
                    olaSuccessPage()
                } else {
                    handleOlaLinkFail()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Modal dialog that back presses and outside taps cannot dismiss. Proceed requests the lazypay
     * gateway, and Cancel cancels the timers and resets to a new PaymentList.
     */
    private fun showPopUp() {
        activity!!.runOnUiThread {
            val dialBuilder = AlertDialog.Builder(context)
            val alert = LayoutInflater.from(context).inflate(R.layout.lz_popup, null)
            val textView = alert.findViewById<View>(R.id.t_c_link) as TextView
            textView.text = "LazyPay T&C Apply"
            textView.setOnClickListener {
                Toast.makeText(context, "Popup!!!", Toast.LENGTH_SHORT).show()
            }
            dialBuilder.setCancelable(false)
            dialBuilder.setView(alert)
            dialBuilder.setPositiveButton(
                "Proceed",
                DialogInterface.OnClickListener { dialogInterface, i ->
                    paymentModel.sendPaymentGateway("lazypay")
                })
            dialBuilder.setNegativeButton(
                "Cancel"
            ) { _, _ ->
                cancelTimers()
                (activity as MainActivity).fragmentReplace(PaymentList())
                (activity as MainActivity).hideError()
            }
            dialBuilder.show()
        }
    }


    /**
     * Restarts method selection with a new PaymentList, which rereads every preference and starts
     * its own timers. This instance's timers are cancelled first, so none of them fires later.
     */
    internal fun openPayment() {
        cancelTimers()
        (activity as MainActivity).fragmentReplace(PaymentList())
        (activity as MainActivity).hideError()
    }

    override fun updateLpEligibilty(res: String) {
        // Not needed
    }

    override fun updateLpInitiate(res: String?) {
        // Not needed
    }

    override fun updateLpDebitAmt(res: String?) {
        // A null or unparsable body becomes an empty object, and a missing "status" reads as
        // false. So {"status":true} leads to debitSuccess, while "{}" or bad text leads to
        // debitFailed.
        val resObj = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
        when (resObj.optBoolean("status")) {
            true -> debitSuccess()
            false -> debitFailed()
        }
    }

    override fun handleLpDebitAmtError() {
        // A failed debit request is handled like a false status.
        debitFailed()
    }

    override fun updateGetWalletAmtResponse(res: String) {
        // Not needed
    }

    override fun updateOlaEligibility(res: String?) {
        // Not needed
    }

    override fun updateOlaDebit(res: String?) {
        // Not needed
    }

    override fun updateOlaDebitAmt(res: String?) {
        // Same rule as the LazyPay debit: only a "status" of true counts as success.
        val resObj = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
        when (resObj.optBoolean("status")) {
            true -> debitSuccess()
            false -> debitFailed()
        }
    }

    override fun handleOlaDebitAmtError() {
        // A failed Ola debit request is handled like a false status.
        debitFailed()
    }

    override fun updateGetStoredCards(res: String?) {
        // Not needed
    }

    /**
     * Hides the web view and list, shows no_item, logs OLA_LINK_FAILED, and returns to a fresh
     * payment list after 5 seconds unless cancelTimers or onDestroyView stops errorTimer first.
     */
    fun handleOlaLinkFail() {
        activity!!.runOnUiThread {
            requireView().findViewById<WebView>(R.id.ola_web)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.no_item).visibility = View.VISIBLE
            EventLogger.addEvent(context!!, Event.OLA_LINK_FAILED, HashMap())
            errorTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // nothing
                }

                override fun onFinish() {
                    openPayment()
                }
            }.start()
        }
    }

    /**
     * The activity error screen counts down, then the flow returns to SetupFragment
     * (HandleNetworkErrorRunnable).
     */
    override fun handleNetworkError() {
        // activity!! throws if the fragment is detached when this is called.
        activity!!.runOnUiThread(HandleNetworkErrorRunnable(this))
    }

    /**
     * Logs the successful link and requests the ola gateway off the UI thread. payment_type is
     * already "ola" from proceedtoPay, so the response takes the Ola branch of
     * updateSendPaymentResponse.
     */
    fun olaSuccessPage() {
        doAsync {
            EventLogger.addEvent(context!!, Event.OLA_LINK_SUCCESS, HashMap())
            paymentModel.sendPaymentGateway("ola")
        }
    }

    /**
     * Routes on the stored "payment_type". A false status, a missing "status" (getBoolean throws)
     * or bad JSON goes to handleNetworkError. A true status with an unlisted type changes nothing.
     */
    override fun updateSendPaymentResponse(res: String) {
        try {
            Timber.d("updateSendPaymentResponse - $res")
            if (JSONObject(res).getBoolean("status")) {
                if (sp.getString("payment_type") == "qwikcilver") {
                    // Each branch that leaves this screen cancels the timers on the UI thread
                    // before replacing the fragment.
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(ScanCardFragment())
                    }
                } else if (sp.getString("payment_type") == "neuu_wallet") {
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(PickProductFragment())
                    }
                } else if (sp.getString("payment_type") == "paytm") {
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(Paytm())
                    }
                } else if (sp.getString("payment_type") == "card") {
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(CardFragment())
                    }
                } else if (sp.getString("payment_type") == "upi") {
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(UpiFragment())
                    }
                } else if (sp.getString("payment_type") == "lazypay") {
                    // LazyPay and Ola stay on this screen and hand their source name to
                    // DebitAmtRunnable.
                    getActivity()?.runOnUiThread(DebitAmtRunnable(this, "lazypay"))
                } else if (sp.getString("payment_type") == "ola") {
                    getActivity()?.runOnUiThread(DebitAmtRunnable(this, "ola"))
                } else if (sp.getString("payment_type") == "razorpay") {
                    // Razorpay Checkout answers MainActivity (PaymentResultListener), which shows Razorpay.
                    getActivity()?.runOnUiThread {
                        cancelTimers()
                        // The charge is totalAmount times 100, truncated: 120.5 sends 12050 and
                        // 99.999 sends 9999. order_id goes in the description, and phone is
                        // prefilled as the contact.
                        Checkout().open(activity, JSONObject().put("amount", (totalAmount * 100).toInt()).put("currency", "INR")
                            .put("description", sp.getString("order_id")).put("prefill", JSONObject().put("contact", phone)))
                    }
                } else if (sp.getString("payment_type") == "paytm_wallet") {
                    getActivity()?.runOnUiThread {
                        // Chosen by user_paytm_eligibility, ignoring case. "new" opens PaytmWallet
                        // and "repeat" goes to product picking. low_balance and any other value
                        // show a toast and keep this screen.
                        if (sp.getString("user_paytm_eligibility").equals("new", true)) {
                            cancelTimers()
                            (activity as MainActivity).fragmentReplace(PaytmWallet())
                        } else if (sp.getString("user_paytm_eligibility")
                                .equals("repeat", true)
                        ) {
                            cancelTimers()
                            (activity as MainActivity).fragmentReplace(PickProductFragment())
                        } else if (sp.getString("user_paytm_eligibility")
                                .equals("low_balance",true)
                        ) {
                            Toast.makeText(context, "Insufficient balance", Toast.LENGTH_SHORT)
                                .show()
                        }else Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                handleNetworkError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError()
        }
    }

    /**
     * Swaps the list for the debit progress layout with a message for the source. It then sends
     * mobile, orderId and the whole-number amount to lpDebitAmt or olaDebitAmt, and the reply
     * returns through updateLpDebitAmt or updateOlaDebitAmt. Any from value other than lazypay
     * shows the Ola message, and values other than lazypay and ola send nothing.
     */
    private fun debitAmt(from: String) {
        getActivity()?.runOnUiThread {
            payment_timer!!.cancel()

            val message: String = if (from == "lazypay") {
                "Waiting for last credit line status..."
            } else "Waiting for ola status..."

            requireView().findViewById<TextView>(R.id.debit_msg).text = message
            requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.debit_layout).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.loading_spinner).visibility = View.VISIBLE
            try {
                // The debit is the whole-number part of totalAmount, and totalAmount keeps only
                // the remainder. Cart 99.5 with no debt gives debitAmount = 99 and totalAmount 0.5,
                // so a second call would debit 0.
                val cartTotal = cartAmount + pendingAmt
                val debitAmount = totalAmount.toInt()
                totalAmount = cartTotal - debitAmount
                Timber.d("TotalAmount is $totalAmount $cartAmount $pendingAmt $debitAmount from $from")
                val data = JSONObject().put("mobile", sp.getString("user_phone"))
                    .put("orderId", sp.getString("order_id")).put("orderAmount", debitAmount)
                when (from) {
                    "lazypay" -> paymentModel.lpDebitAmt(data.toString())
                    "ola" -> paymentModel.olaDebitAmt(data.toString())
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // A failure while building or sending the request shows the failed-debit screen at
                // once.
                debitFailed()
            }
        }

    }

    /**
     * Moves to product picking after a successful debit and hides any activity error view.
     */
    private fun debitSuccess() {
        activity?.runOnUiThread {
            cancelTimers()
            (activity as MainActivity).fragmentReplace(PickProductFragment())
            (activity as MainActivity).hideError()
        }
    }

    /**
     * Keeps the debit layout but replaces its message with a failure text and hides the spinner.
     * After 5 seconds openPayment returns to a fresh payment list. If an exception occurs, such as
     * a missing view, it is printed and the timer is not started.
     */
    internal fun debitFailed() {
        activity?.runOnUiThread {
            try {
                EventLogger.addEvent(context!!, Event.LAZYPAY_FAILED, HashMap())
                requireView().findViewById<TextView>(R.id.debit_msg).text =
                    "Transaction Failed\nPlease restart the payment process"
                requireView().findViewById<ProgressBar>(R.id.loading_spinner).visibility =
                    View.GONE
                errorTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // nothing
                    }

                    override fun onFinish() {
                        openPayment()
                    }
                }.start()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    override fun showProgress(isCancelable: Boolean) {
        // Not needed
    }

    override fun removeProgress() {
        // Not needed
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        // Not needed
    }

    /**
     * Cancels the same eight timers as cancelTimers before the view is destroyed. Their finish
     * handlers call requireView or activity and would otherwise run against a view that is gone.
     */
    override fun onDestroyView() {
        try {
            if (countDownTimer != null) countDownTimer!!.cancel()
            if (payment_timer != null) payment_timer!!.cancel()
            if (lp_transaction_timer != null) lp_transaction_timer!!.cancel()
            if (ola_transaction_timer != null) ola_transaction_timer!!.cancel()
            if (eligibilityTimer != null) eligibilityTimer!!.cancel()
            if (errorTimer != null) errorTimer!!.cancel()
            if (ErrorTimer != null) ErrorTimer!!.cancel()
            if (timedOutTimer != null) timedOutTimer!!.cancel()
        } catch (e: Exception) { e.printStackTrace() }
        super.onDestroyView()
    }

    /**
     * Cancels and then starts countDownTimer again, so it restarts from its full duration; nothing
     * happens while the field is null.
     */
    fun cancelCountDownTimer() {
        Timber.d("TimerCancel")
        countDownTimer?.cancel()
        countDownTimer?.start()
    }
}
