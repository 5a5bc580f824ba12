/*
 * Runs the app's single fullscreen activity. It swaps fragments into the container, and it shows
 * an offline error panel when Wi‑Fi drops while a phone-entry screen is visible. It is also the
 * callback target for the payment, Paytm, card-scan and order models. Most requests first blank
 * their result key in the "Load_cell_data" preferences, then run the model call in doAsync, and
 * the matching update or handle override writes a result string back. The lifecycle methods
 * coordinate with AutoStartService through the forceClosed, service_started and app_status flags.
 * Hidden tap sequences open a pin dialog for system settings, or the IMEI configuration screen.
 */
package com.meltevia.loadcell

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.Fragment
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Payment.view.Razorpay
import com.meltevia.loadcell.ScanCard.model.ScanCardModel
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AutoStartService
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.MyExceptionHandler
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.callbacks.FragmentCallbacks
import com.meltevia.nueecore.common.BaseActivity
import com.meltevia.nueecore.common.BaseFragment
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class MainActivity : BaseActivity(), FragmentCallbacks, PaytmPresenter, PaymentPresenter,
        ScanCardPresenter, OrderPresenter, PaymentResultListener {
    /**
     * Registered in onResume and unregistered in onPause and onDestroy, so connectivity changes
     * are acted on only while the activity is resumed, and only while OtpPhoneFragment or
     * RefillPhoneFragment is visible; drops on any other screen are ignored.
     */
    val WifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (getVisibleFragment() is OtpPhoneFragment || getVisibleFragment() is RefillPhoneFragment) {
                checkConnectivity()
            }
        }
    }

    /**
     * Tap-sequence state for the toolbar heading in setToolbarSetting; openSetting zeroes both,
     * and showError keeps separate local counters with the same names.
     */
    private var debugclicks = 0
    private var startMillis: Long = 0
    internal var intent: Intent? = null

    /**
     * Obtained in initVariables; onPause and onDestroy test it for null before hiding the
     * keyboard.
     */
    internal var imm: InputMethodManager? = null

    /**
     * Assigned in initVariables along with the four models below; reading any of these lateinit
     * fields earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferenceHelper

    internal var countDownTimer: CountDownTimer? = null

    private var isOnMain: Boolean = true

    lateinit var paytmModel: PaytmModel

    lateinit var paymentModel: PaymentModel

    lateinit var scanCardModel: ScanCardModel

    lateinit var orderModel: OrderModel

    private var co: Checkout? = null

    /**
     * Removes the title bar and sets fullscreen before the layout id is handed back;
     * requestWindowFeature only takes effect if it runs before the content view is set.
     */
    override fun setLayoutId(): Int {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        return R.layout.activity_main
    }


    /**
     * Runs once per activity creation: it installs the crash handler, builds the models with this
     * activity as their presenter, and puts the session flags back to their starting values.
     */
    override fun initVariables() {
        Log.d("TAG", "MainActivity")

        isOnMain = true

        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // only the main thread.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

        // Each model gets the application context plus this activity, so the presenter overrides
        // further down are the methods they can call back.
        paytmModel = PaytmModel(applicationContext, this)

        paymentModel = PaymentModel(applicationContext, this)

        scanCardModel = ScanCardModel(applicationContext, this)

        orderModel = OrderModel(applicationContext, this)

        sp = SharedPreferenceHelper("Load_cell_data", applicationContext)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


        // forceClosed false re-arms the automatic AutoStartService start in onPause and onDestroy
        // until the settings pin is entered again; app_status false marks the activity as in the
        // foreground.
        sp.addBoolean("forceClosed", false)

        sp.addBoolean("app_status", false)

        sp.addString("refill_agent_phone", "")

        sp.addBoolean("rp_frag", false)

        sp.addBoolean("service_started", false)

        sp.addBoolean("start_imei_timer", false)
    }


    /**
     * Hides the fragment container and shows every part of the offline panel with fixed texts;
     * checkConnectivity then hides the timer and sets the Try again action.
     */
    fun showError() {
        var error_container = findViewById<RelativeLayout>(R.id.error_container)
        error_container.visibility = View.VISIBLE

        var container = findViewById<RelativeLayout>(R.id.container)
        container.visibility = View.GONE

        // These counters are locals captured by the two listeners below, so each showError call
        // starts a new sequence; both listeners share one startMillis but keep separate counts.
        var startMillis: Long = 0
        var debugclicks: Int = 0
        var debugclicksConfig: Int = 0

        var error_img = findViewById<ImageView>(R.id.error_img)
        error_img.visibility = View.VISIBLE

        var error_text1 = findViewById<TextView>(R.id.error_text1)
        error_text1.visibility = View.VISIBLE

        var error_text2 = findViewById<TextView>(R.id.error_text2)
        error_text2.visibility = View.VISIBLE

        var error_tryagain = findViewById<Button>(R.id.error_tryagain)
        error_tryagain.visibility = View.VISIBLE

        var error_timer = findViewById<TextView>(R.id.error_timer)
        error_timer.visibility = View.VISIBLE

        error_img.background = resources.getDrawable(R.drawable.empty_verification_failed, null)

        error_text1.text = "Machine is offline"

        error_text2.text = ""

        error_tryagain.text = "Try again"

        error_timer.text = ""

        // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the size a
        // second time.
        error_timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._12sdp))

        // Five taps within 5000 ms of the first open the pin dialog: the first tap sets
        // startMillis and zeroes the count, and taps two to five raise it to 4. A sixth tap makes
        // it 5, so the dialog does not reopen until a new window starts.
        error_img?.setOnClickListener {
            val time = System.currentTimeMillis()
            if (startMillis == 0L || time - startMillis > 5000) {
                startMillis = time
                debugclicks = 0
            } else {
                debugclicks++
            }
            if (debugclicks == 4) {
                openSetting()
            }
        }

        // Same five-tap rule on the first text line, but a match leaves the error panel and loads
        // ConfigureImeiFragment directly, with no pin asked.
        error_text1.setOnClickListener {
            val time = System.currentTimeMillis()
            if (startMillis == 0L || time - startMillis > 5000) {
                startMillis = time
                debugclicksConfig = 0
            } else {
                debugclicksConfig++
            }
            if (debugclicksConfig == 4) {
                hideError()
                fragmentReplace(ConfigureImeiFragment())
            }
        }
    }

    /**
     * Reverses only the two container visibilities from showError; the panel's child views keep
     * their state for the next showError.
     */
    fun hideError() {
        var error_container = findViewById<RelativeLayout>(R.id.error_container)
        error_container.visibility = View.GONE

        var container = findViewById<RelativeLayout>(R.id.container)
        container.visibility = View.VISIBLE
    }

    fun showBackBtn() {
        var back_btn_layout = findViewById<RelativeLayout>(R.id.back_btn_layout)
        back_btn_layout.visibility = View.VISIBLE

        var back_btn = findViewById<Button>(R.id.back_btn)
        back_btn.visibility = View.VISIBLE
    }

    /**
     * Hides only the outer layout, leaving back_btn's own visibility as showBackBtn set it.
     */
    fun hideBackBtn() {
        var back_btn_layout = findViewById<RelativeLayout>(R.id.back_btn_layout)
        back_btn_layout.visibility = View.GONE
    }

    /**
     * Six taps on the heading within 3000 ms of the first open the pin dialog: the first sets
     * startMillis, and the next five bring debugclicks to 5. These counters are fields, so calling
     * this again keeps the count, which openSetting resets.
     */
    fun setToolbarSetting() {
        var toolbar_heading = findViewById<TextView>(R.id.toolbar_heading)
        toolbar_heading.setOnClickListener {
            val time = System.currentTimeMillis()
            if (startMillis == 0L || time - startMillis > 3000) {
                startMillis = time
                debugclicks = 0
            } else {
                debugclicks++
            }
            if (debugclicks == 5) {
                openSetting()
            }
        }
    }

    /**
     * Overwrites the per-customer keys listed here with defaults, so a new session does not
     * inherit the previous user's phone, amounts, order, cart, mpin or VIP flags. Amounts stay
     * strings such as "0.0", and offers_list becomes an empty JSON array.
     */
    fun resetPreferences() {
        sp.addString("user_phone", "Unknown")

        sp.addString("user_pending_amt", "0.0")
        sp.addString("user_preauth_amt", "0.0")

        sp.addString("session_id", "")

        sp.addString("order_id", "")

        sp.addString("refill_agent_phone", "")

        sp.addString("proposed_item_list", "")

        sp.addString("selected_product_list", "")

        sp.addInt("total_count", 0)

        sp.addString("doors_to_open", "")

        sp.addString("calculated_price", "0")

        sp.addString("total_bill_amount", "0")

        sp.addBoolean("pi_idle_check", true)

        sp.addBoolean("start_imei_timer", false)

        sp.addString("mpin", "")

        sp.addBoolean("mpinEnabled", false)

        sp.addString("offers_list", "[]")

        sp.addString("type", "old")

        sp.addString("enableAutoOtp", "No")

        sp.addBoolean("isVipEnabled", false)

        sp.addBoolean("isUserDisabled", false)

        sp.addInt("vipThreshold", 1000)
    }

    /**
     * The session id is the user string followed by the time from CommonUtil; for example, user
     * "98765" and a time of "120530" give "98765120530". orderModel.initTransaction takes no
     * arguments, so session_id is written before the call.
     */
    fun initTransaction(user: String) {
        var sessionId: String = user + CommonUtil.getCurrentTimeWithoutColon()
        sp.addString("session_id", sessionId)
        orderModel.initTransaction()
    }

    /**
     * Sends phone and imei from preferences off the main thread; any exception is only printed,
     * and the result arrives in updateGetWalletAmtResponse.
     */
    fun getWalletBalance() {
        doAsync {
            try {
                var data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                data.put("imei", sp.getString("imei"))
                paymentModel.getWalletBalance(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both keys are blanked before the response is checked, so unparsable or status-false replies
     * leave them empty rather than holding an older user's values. Only a status-true reply with
     * data copies total_balance and post_paid_threshold, each defaulting to an empty string.
     */
    override fun updateGetWalletAmtResponse(res: String) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        sp.addString("wallet_balance", "")
        sp.addString("post_paid_threshold", "")
        Timber.d("updateGetWalletAmtResponse response - " + res)
        if (response != null && response.optBoolean("status") && response.has("data")) {
            var data = response.optJSONObject("data")
            var balance = data.optString("total_balance", "")
            sp.addString("wallet_balance", balance)
            var postTh = data.optString("post_paid_threshold", "")
            sp.addString("post_paid_threshold", postTh)
        }
    }

    /**
     * Blanks user_paytm_eligibility before the call; getConsultResponse or
     * handleWalletConsultError fills it in later.
     */
    fun checkConsultWallet() {
        doAsync {
            try {
                var data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                sp.addString("user_paytm_eligibility", "")
                paytmModel.paytmWalletConsult(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With status true, type "new" in any case gives new and any other type gives repeat. With
     * status false, a missing type gives not_eligible and type "repeat" gives low_balance. Other
     * replies, or unparsable input, leave the key blank.
     */
    override fun getConsultResponse(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("consult response - " + response)
        if (response != null && response.getBoolean("status")) {
            if (response.getString("type").equals("new", true)) {
                sp.addString("user_paytm_eligibility", "new")
            } else {
                sp.addString("user_paytm_eligibility", "repeat")
            }
        } else if (response != null && !response.has("type")) {
            sp.addString("user_paytm_eligibility", "not_eligible")
        } else if (response != null && response.getString("type").equals("repeat", true)) {
            sp.addString("user_paytm_eligibility", "low_balance")
        }
    }

    /**
     * Phone and amount go as a one-element JSON array; user_lp_eligibility is blanked first, and
     * updateLpEligibilty fills it.
     */
    fun checkLpEligibility(amount: String) {
        doAsync {
            try {
                var jsonArray: JSONArray = JSONArray()
                var data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                data.put("amount", amount)
                jsonArray.put(data)
                sp.addString("user_lp_eligibility", "")
                paymentModel.lazyPayEligibility(jsonArray)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blanks qwikcilver_initiate so that a value read afterwards comes only from
     * updateQwikcilverInitiate.
     */
    fun qwikcilverInitiate() {
        doAsync {
            try {
                sp.addString("qwikcilver_initiate", "")
                scanCardModel.qwikcilverInitiate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blanks stored_cards before requesting the cards for user_phone; updateGetStoredCards stores
     * the result.
     */
    fun getStoredCards() {
        doAsync {
            try {
                sp.addString("stored_cards", "")
                paymentModel.getStoredCards(sp.getString("user_phone"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The order id is the imei followed by the epoch milliseconds, read once into time so that
     * both uses match; for example, imei "ABC" and 1234567890123 give "ABC1234567890123". It is
     * saved as ola_order_id for olaDebit to send later.
     */
    fun checkOlaEligibility(amount: String) {
        doAsync {
            try {
                sp.addString("ola_data", "")
                var jsonArray: JSONArray = JSONArray()
                var data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                var time: String = System.currentTimeMillis().toString()
                sp.addString("ola_order_id", sp.getString("imei") + time)
                data.put("orderId", sp.getString("imei") + time)
                data.put("orderAmount", amount)
                jsonArray.put(data)
                sp.addString("user_ola_eligibility", "")
                paymentModel.olaEligibility(jsonArray)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the caller's thread rather than in doAsync, and is called from updateOlaEligibility.
     * It reuses the stored ola_order_id and always sends an amount of "1.00".
     */
    fun olaDebit() {
        try {
            var jsonArray: JSONArray = JSONArray()
            var data = JSONObject()
            data.put("mobile", sp.getString("user_phone"))
            data.put("orderId", sp.getString("ola_order_id"))
            data.put("amount", "1.00")
            jsonArray.put(data)
            paymentModel.olaDebit(jsonArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result is "success" with the data object saved, "failed" when success is false, or an
     * empty string when parsing or the success lookup throws.
     */
    override fun updateQwikcilverInitiate(res: String) {
        try {
            var response = JSONObject(res)
            Timber.d("Qwikcilver initiate response - " + response)
            if (res.length > 1 && response.getBoolean("success")) {
                sp.addString("qwikcilver_initiate", "success")
                var data = response.optJSONObject("data")
                sp.addString("qwikcilver_initiate_data", data.toString())
            } else {
                sp.addString("qwikcilver_initiate", "failed")
            }
        } catch (e: Exception) {
            sp.addString("qwikcilver_initiate", "")
            e.printStackTrace()
        }
    }

    /**
     * Status true with type "repeat" or "new" stores that value, and any other type leaves the key
     * blank. Status false, or an unparsable reply, gives not_eligible.
     */
    override fun updateLpEligibilty(res: String) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("lazypay response - " + response)
        if (response != null && response.getBoolean("status")) {
            if (response.getString("type").equals("repeat", true)) {
                sp.addString("user_lp_eligibility", "repeat")

            } else if (response.getString("type").equals("new", true)) {
                sp.addString("user_lp_eligibility", "new")
            }
        } else {
            sp.addString("user_lp_eligibility", "not_eligible")
        }
    }

    /**
     * Under status true, the eligible amount is stored first. Type "old" then maps to repeat, and
     * "new" maps to new. Only a new user whose stored amount is positive triggers olaDebit, which
     * depends on the ola_order_id written by checkOlaEligibility. Status false, or an unparsable
     * reply, gives not_eligible.
     */
    override fun updateOlaEligibility(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("ola eligibility response - " + response)
        if (response != null && response.getBoolean("status")) {
            // The amount is compared as an int but stored as the raw string, such as "150.5".
            // Without a positive amount it is stored as "0".
            if (response.has("eligible_amt") && response.getInt("eligible_amt") > 0) {
                val eligibleAmt = response.getString("eligible_amt")
                sp.addString("ola_eligible_amt", eligibleAmt)
            } else {
                sp.addString("ola_eligible_amt", "0")
            }
            if (response.getString("type").equals("old", true)) {
                sp.addString("user_ola_eligibility", "repeat")

            } else if (response.getString("type").equals("new", true)) {
                sp.addString("user_ola_eligibility", "new")
                // Parses the stored string, so the "0" written by the else branch above skips the
                // debit.
                if (sp.getString("ola_eligible_amt").toDouble() > 0) {
                    olaDebit()
                }
            }
        } else {
            sp.addString("user_ola_eligibility", "not_eligible")
        }
    }

    /**
     * On success, cards_eligibility is "true" and the array is saved; otherwise it is
     * not_eligible, and stored_cards stays blank from getStoredCards.
     */
    override fun updateGetStoredCards(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("Juspay get stored cards - " + response)
        if (response != null && response.getBoolean("success")) {
            val jsonArray: JSONArray = response.getJSONArray("stored_cards")
            sp.addString("cards_eligibility", "true")
            sp.addString("stored_cards", jsonArray.toString())
        } else {
            sp.addString("cards_eligibility", "not_eligible")
        }
    }

    /**
     * url is saved before body is read, so when body is missing the catch clears url as well as
     * the data and the eligibility flag, leaving no half-written result.
     */
    override fun updateOlaDebit(res: String?) {
        try {
            Timber.d("updateOlaDebit res -" + res)
            var response = JSONObject(res)
            val url = response.getString("url")
            sp.addString("ola_url", url)
            val body = response.getString("body")
            sp.addString("ola_data", body)
        } catch (e: Exception) {
            e.printStackTrace()
            sp.addString("user_ola_eligibility", "")
            sp.addString("ola_url", "")
            sp.addString("ola_data", "")
        }
    }

    /**
     * AutoStartService is started here only if the settings pin has not set forceClosed. The
     * service sets service_started when it starts its timer, which keeps onPause and onDestroy
     * from starting it twice. app_status true marks the activity as no longer in the foreground.
     */
    override fun onDestroy() {
        Log.d("activity status", "activity destroyed")
        try {
            sp.addBoolean("app_status", true)
            if (!sp.getBoolean("forceClosed")) {
                if(!sp.getBoolean("service_started")) {
                    var mintent = Intent(this, AutoStartService::class.java)
                    startService(mintent)
                }
            }
            // A second unregister after onPause throws, and unRegisterNetworkReceiver swallows
            // that error.
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(this);
            if (imm != null) {
                imm!!.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after the try block, so the superclass call happens even when a step above throws.
        super.onDestroy()
    }

    /**
     * Performs the same steps as onDestroy, but starts the service before writing app_status; the
     * try block keeps a failure in one step from skipping super.onPause.
     */
    override fun onPause() {
        Log.d("activity status", "activity paused")
        try {
            if (!sp.getBoolean("forceClosed")) {
                if(!sp.getBoolean("service_started")) {
                    var mintent = Intent(this, AutoStartService::class.java)
                    startService(mintent)
                }
            }
            sp.addBoolean("app_status", true)
            if (imm != null) {
                imm!!.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            // Pairs with registerNetworkReceiver in onResume, so connectivity changes while paused
            // never reach checkConnectivity.
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(this);
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    /**
     * Undoes onPause: it clears service_started and stops AutoStartService so that the next pause
     * can start it again. It also marks the activity as foreground, clears and preloads Razorpay
     * Checkout, and registers the receiver again.
     */
    override fun onResume() {
        super.onResume()
        try {
            sp.addBoolean("service_started", false)
            var mintent = Intent(this, AutoStartService::class.java)
            stopService(mintent)
            isOnMain = true
            sp.addBoolean("app_status", false)
            Log.d("activity status", "activity resumed")
            Checkout.clearUserData(applicationContext);
            Checkout.preload(applicationContext);
            registerNetworkReceiver()
            var handler = Handler()
            // The Handler is created on the main thread, so startLock runs there 100 ms after
            // resume.
            handler.postDelayed({
                MyApplication.instance.startLock(this);
            }, 100)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Outside the try block, so SetupFragment replaces the current screen on every resume,
        // even when an earlier step throws.
        fragmentReplace(SetupFragment())
    }

    // disables the back button
    override fun onBackPressed() {
    }

    fun registerNetworkReceiver() {
        try {
            registerReceiver(WifiReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the exception is dropped, so
     * the calls from both onPause and onDestroy are tolerated.
     */
    fun unRegisterNetworkReceiver() {
        try {
            unregisterReceiver(WifiReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true on the first exact match among the processes ActivityManager reports, and false
     * for a null name or when there is no match.
     */
    fun isNamedProcessRunning(processName: String?): Boolean {
        if (processName == null) return false
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses
        for (process in processes) {
            if (processName == process.processName) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    fun getVisibleFragment(): Fragment? {
        val fragmentManager = this.supportFragmentManager
        val fragments = fragmentManager.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment != null && fragment.isVisible)
                    return fragment
            }
        }
        return null
    }

    /**
     * Counts as online only when Wi‑Fi is enabled and the active network is of type Wi‑Fi; mobile
     * data or any other network counts as offline. When online, SetupFragment is loaded and the
     * panel is hidden.
     */
    fun checkConnectivity() {
        var cnxManager: ConnectivityManager =
                baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var netInfo: NetworkInfo? = cnxManager.activeNetworkInfo

        var wifi: WifiManager? = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (wifi!!.isWifiEnabled && netInfo != null
                && netInfo!!.type == ConnectivityManager.TYPE_WIFI) {
            fragmentReplace(SetupFragment())
            hideError()
        } else {
            // When offline, the panel is shown without its timer. Try again reloads SetupFragment
            // and hides the panel without checking the connection again.
            showError()
            var error_timer = findViewById<TextView>(R.id.error_timer)
            error_timer.visibility = View.GONE
            imm!!.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            var error_tryagain = findViewById<Button>(R.id.error_tryagain)
            error_tryagain.setOnClickListener {
                fragmentReplace(SetupFragment())
                hideError()
            }
        }
    }

    /**
     * Zeroes the toolbar tap counters first so that the next sequence starts clean.
     * setCancelable(false) means only Ok or Cancel closes the dialog, and a wrong pin closes it
     * with no effect.
     */
    fun openSetting() {
        Log.d("MainActivity", "Opening Settings")
        debugclicks = 0
        startMillis = 0

        var alert = AlertDialog.Builder(this)
        alert.setTitle("Enter settings pin")
        var input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        alert.setView(input)

        alert.setCancelable(false)

        alert.setPositiveButton("Ok") { dialog, whichButton ->
            var value = input!!.text
            // A match sets forceClosed, so onPause and onDestroy stop starting AutoStartService
            // until initVariables clears it on the next creation. It then stops the service and
            // releases the lock; a stopLock failure is caught, so the system Settings screen still
            // opens.
            if (value.toString() == "1323") {
                sp.addBoolean("forceClosed", true)
                var mintent = Intent(this, AutoStartService::class.java)
                stopService(mintent)
                try {
                    MyApplication.getInstance().stopLock(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        alert.setNegativeButton("Cancel") { dialog, whichButton ->
            dialog.cancel()
        }
        alert.show()
    }

    /**
     * Before normal dispatch, every down, move, up, scroll or button-press event cancels the
     * countdown timer of the fragment in the container, if it is a product list, cart or payment
     * list. The event is then always passed on to super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev!!.getAction()
        if (action == MotionEvent.ACTION_SCROLL || action == MotionEvent.ACTION_BUTTON_PRESS
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
            var fragmentInstance: BaseFragment? = getCurrentFragment(R.id.container)
            if (fragmentInstance is ProductListFragment) {
                fragmentInstance.cancelCountDownTimer()
            } else if (fragmentInstance is CartFragment) {
                fragmentInstance.cancelCountDownTimer()
            } else if (fragmentInstance is PaymentList) {
                fragmentInstance.cancelCountDownTimer()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun updateQwikcilverCardRead(response: String) {
    }

    override fun handleQwikcilverCardReadError() {
    }

    override fun updateQwikcilverEligibility(response: String) {
    }

    override fun handleQwikcilverEligibilityError() {
    }

    override fun updateLpInitiate(res: String?) {
    }

    override fun handleNetworkError() {
    }

    /*
    Called after init transaction has been successfully called
    Stores the order id, door size, payment gateways and active doors
    * */
    override fun updateInitTransactionResponse(response: String?) {
        Timber.d("updateInitTransactionResponse - response - " + response)
        var res: JSONObject? = null
        var id = ""
        try {
            res = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Compared as a string ignoring case, so both a JSON true and the string "true" pass,
        // since getString converts booleans.
        if (res != null && res.getString("status").equals("true", true)) {
            var order_id = res.optString("order_id")
            sp.addString("order_id", order_id)

            var door_size = res.optString("door_size")
            sp.addString("doorSize", door_size)

            // old_order_id gets the same order_id value as the key above.
            var order_id_old = res.optString("order_id")
            sp.addString("old_order_id", order_id_old)

            if (res.has("active_payment_gateways")) {
                var active_payment_gateways = res.optString("active_payment_gateways")
                sp.addString("active_payment_gateway", active_payment_gateways)
            } else {
                sp.addString("active_payment_gateway", "")
            }

            // Door ids are joined with no separator; for example, ["3","12"] becomes "312". A
            // missing array gives an empty door_id.
            val active_doors: JSONArray = res.optJSONArray("active_doors") ?: JSONArray()

            if (active_doors.length() > 0) {
                for (i in 0 until active_doors.length()) {
                    id += active_doors.getString(i)
                }
            }

            sp.addString("door_id", id)

            // initTxn becomes true only after every key above has been written.
            sp.addBoolean("initTxn", true)
        }
    }

    override fun updateOrderStatusResponse(res: String?) {
    }

    override fun updateProcessOrderResponse(res: String?) {
    }

    override fun updateCompleteOrder(response: String) {
    }

    override fun updateInvoiceOrder(response: String) {
    }

    /**
     * Clears initTxn and both order ids; doorSize, door_id and active_payment_gateway keep
     * whatever a previous success stored.
     */
    override fun handleInitTransactionError() {
        sp.addBoolean("initTxn", false)
        sp.addString("order_id", "")
        sp.addString("old_order_id", "")
    }

    override fun handleOrderStatusError() {
    }

    override fun handleProcessOrderError() {
    }

    override fun handleCompleteOrderError() {
    }

    override fun handleInvoiceOrderError() {
    }

    override fun showProgress(isCancelable: Boolean) {}

    override fun removeProgress() {}

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}


    override fun updateSendPaymentResponse(res: String) {}

    override fun updateOlaLink(res: Boolean) {}

    override fun updateQr(res: String?) {}

    override fun updateStatus(res: String?) {}

    override fun handleQrError(s: String) {}

    override fun handleStatusError(s: String) {
    }

    override fun getUpiQRResponse(res: String?) {
    }

    override fun getUpiStatus(res: String?) {
    }

    override fun handlUpiQRError(s: String) {}

    override fun handleUpiStatusError(s: String) {}

    /** Razorpay Checkout's outcome: Razorpay shows it from rp_status. */
    override fun onPaymentSuccess(paymentId: String?) {
        sp.addString("rp_status", "payment_success")
        fragmentReplace(Razorpay())
    }

    override fun onPaymentError(code: Int, response: String?) {
        sp.addString("rp_status", "payment_error")
        fragmentReplace(Razorpay())
    }

    override fun getUpiRefundResponse(res: String?) {}
    override fun handleUpiRefundError(res: String?) {
    }

    override fun getWalletOtpResponse(res: String?) {
    }

    override fun getValidateOtpResponse(res: String?) {
    }

    override fun handleWalletOtpError(s: String?) {
    }

    override fun handleWalletValidateError(s: String?) {
    }

    /**
     * A failed consult call is stored the same way as a status-false reply without a type.
     */
    override fun handleWalletConsultError(s: String?) {
        sp.addString("user_paytm_eligibility", "not_eligible")
    }

    override fun updateOlaDebitAmt(res: String?) {
    }

    override fun handleOlaDebitAmtError() {
    }

    override fun updateLpDebitAmt(res: String?) {
    }

    override fun handleLpDebitAmtError() {
    }

    /** The card reader's panel in the toolbar. */
    val ll_cart_card_view: View?
        get() = findViewById(R.id.ll_cart_card_view)

    /**
     * Shows msg as a long toast on this activity.
     */
    fun cartFullToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** Asks the login screen to read the card reader again. */
    fun getReadCardDetails() {
        (getVisibleFragment() as? OtpPhoneFragment)?.pollScanCard()
    }

    /** Try again on the "still serving" screen: the product list is loaded again. */
    fun productNotFound() {
        // A new ProductListFragment instance replaces the current screen each time this is called.
        fragmentReplace(ProductListFragment())
    }
}
