/*
 * Drives the kiosk login screen, which offers up to three ways in (tapping a card, entering a
 * mobile number for an OTP, or entering a six-digit access code); tab_config in shared preferences
 * decides which of them appear. initVariables clears the previous session's preferences, wires
 * listeners and timers, and starts background work (camera stop, upload, banner fetch, location)
 * before setUI lays out the login views. Results come back through the presenter overrides from
 * OtpModel, SetupModel and BannerModel, which write session data to sp and swap in the next
 * fragment. A 30-second inactivity timer calls reset, which returns the screen to the banner or
 * the login views. The chained Pi and camera update checks run only while pi_idle_check is true,
 * and every exit path calls cancelTimers first.
 */
package com.meltevia.loadcell.Otp.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.meltevia.loadcell.Banner.model.BannerModel
import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.squareup.picasso.Picasso

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

/**
 * Implements three presenter interfaces, so a single instance receives the callbacks of the setup,
 * banner and OTP models that it creates in initVariables.
 */
class OtpPhoneFragment : BaseFragment(), SetupPresenter, BannerPresenter, OtpPresenter {
    /**
     * Holds the last submitted access code; updateGetAccessCodeData accepts a reply only if the
     * server echoes this same value.
     */
    var accessCode = ""
    private var userType = ""
    /**
     * Filled by onMobileValid and written to user_phone only after updateOtpResponse accepts the
     * user.
     */
    var phone = ""
    /**
     * Recomputed on every setUI call: 0 to 3, the number of login methods enabled in tab_config.
     * Any value above 1 shows the chooser view.
     */
    var loginCount = 0;
    /**
     * Gate read by updateVipCardResponse. While it is false, card replies are thrown away and
     * polling simply continues. reset sets it back to true.
     */
    var cardAllowed = false;
    /**
     * Read before every setBanner(false) call, so a hide is only requested while the banner is up.
     */
    var isBannerUp = false;
    lateinit var imm: InputMethodManager
    var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
    var hourFormat = SimpleDateFormat("HH")
    val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Copied from the OTP reply; the persisted copies in sp are what setOTPScreen actually reads.
     */
    private var mpinEnabled = false
    private var mpin = ""
    private lateinit var otpModel: OtpModel
    /**
     * Thirty-second lockout on the access-code submit button, started once a request is sent.
     */
    private var submitAccessCodeTimer : CountDownTimer? = null
    /**
     * Same thirty-second lockout for the mobile submit button.
     */
    private var submitPhoneNoTimer : CountDownTimer? = null
    private var vipCardTimer: CountDownTimer? = null
    private var alertCreate: AlertDialog? = null
    var countDownTimer: CountDownTimer? = null
    var timedOutTimer: CountDownTimer? = null
    var dotscount = 0
    var dots: Array<ImageView?>? = null
    var timer: Timer? = null
    internal lateinit var setupModel : SetupModel
    private lateinit var bannerModel : BannerModel
    lateinit var sp: SharedPreferenceHelper
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Start of the current three-second window for the hidden toolbar tap gesture.
     */
    private var startMillis: Long = 0
    /**
     * Taps counted inside that window after the first one. Reaching 4 opens refill mode.
     */
    private var debugclicks = 0
    /**
     * True until either input field is edited. initVariables only shows the banner while this is
     * still true.
     */
    var isIdle = true
    /**
     * Set by the first update check that finds an update, so a second check cannot open the update
     * screen again.
     */
    var isUpdateStarted = false
    /**
     * True while a card read request is in flight. pollScanCard will not issue another until a
     * response or error handler clears it.
     */
    private var cardScanPoll = false
    /**
     * Lets reset restart setupTimer only after something has cancelled it and cleared this flag,
     * so the timer is never started twice.
     */
    var setupTimerStarted = false
    var setupTimer: CountDownTimer? = null
    /**
     * Drawables shown in the payments grid. The array's size is the adapter's item count.
     */
    var imageIDs= arrayOf(
            R.drawable.icon_paytm,
            R.drawable.ic_gpay,
            R.drawable.phone_pe_715_x_715,
            R.drawable.ic_sodexo,
            R.drawable.icon_bhim,
            R.drawable.whatsapp,
            R.drawable.credit_card,
            R.drawable.ic_truecaller_logo,
            R.drawable.unnamed,
            R.drawable.lazypay_icon)
    override fun setLayoutId(): Int {
        return R.layout.fragment_phone
    }

    /**
     * Order matters here: sp is created before resetPreferences and before any timer or watcher
     * can fire. The models are built before the background block and setUI use them. The setup
     * timer starts last.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.login_type_header)
        debugclicks = 0
        // Hidden gesture: five taps on the heading within about three seconds of the first tap
        // switch to agent refill mode.
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setOnClickListener {
            val time = System.currentTimeMillis()
            // The first tap only opens the window, setting startMillis and zeroing the counter.
            // For example, taps at 0, 0.5, 1, 2 and 2.8 s push the counter to 1, 2, 3 and 4. A tap
            // more than 3000 ms after startMillis starts a fresh window with the counter at 0.
            if (startMillis != 0L && time - startMillis <= 3000) debugclicks++ else {
                startMillis = time
                debugclicks = 0
            }
            if (debugclicks == 4) {
                // Timers are stopped and pi_idle_check is cleared before leaving, so no inactivity
                // reset or update check fires once the refill fragment is showing.
                cancelTimers()
                setupTimerStarted = false
                sp.addBoolean("pi_idle_check", false)
                val toast: Toast? = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
                toast?.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                toast?.show()
                (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
            }
        }
        // The toolbar lambda above uses sp, but it only runs on a later tap, by which time this
        // assignment has happened.
        this.sp = SharedPreferenceHelper("Load_cell_data", context)
        // Clears the previous customer's session keys and turns pi_idle_check back on, so update
        // checks may run while the screen sits idle.
        resetPreferences()
        // pollScanCard checks PAGE and stops issuing card reads once another screen has written a
        // different value.
        sp.addString("PAGE", "PHONE")
        EventLogger.addEvent(context!!, Event.OTP_PHONE_PAGE_LOADED, HashMap<String, Any>())
        isUpdateStarted = false
        setupModel = SetupModel(view.context, this)
        bannerModel = BannerModel(view.context, this)
        otpModel = OtpModel(view.context, this)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

//Grid View
        requireView().findViewById<GridView>(R.id.payments_grid).adapter = ImageAdapterGridView(context!!)

        requireView().findViewById<TextView>(R.id.tc_link).paintFlags = requireView().findViewById<TextView>(R.id.tc_link).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // A numeric-password input type keeps the digit keypad. Swapping in
        // SingleLineTransformationMethod below replaces the masking, so the entered digits stay
        // visible.
        requireView().findViewById<EditText>(R.id.phoneNo).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        requireView().findViewById<EditText>(R.id.phoneNo).transformationMethod = SingleLineTransformationMethod()
        requireView().findViewById<EditText>(R.id.access_code).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        requireView().findViewById<EditText>(R.id.access_code).transformationMethod = SingleLineTransformationMethod()
        //location
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as MainActivity)

        // One watcher is shared by both input fields. Any edit marks the screen as in use, pauses
        // update checks through pi_idle_check, stops the setup timer and restarts the full
        // inactivity window.
        val textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                isIdle = false
                setupTimerStarted = false
                // The flag is cleared along with the cancel so that reset can start the setup
                // timer again later.
                setupTimer?.cancel()
                // Cancel followed by start restarts the full 30 seconds from now, instead of
                // continuing the old countdown.
                countDownTimer?.cancel()
                countDownTimer?.start()
                sp.addBoolean("pi_idle_check", false)
            }
        }
        requireView().findViewById<EditText>(R.id.phoneNo).addTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.access_code).addTextChangedListener(textWatcher)
        // Inactivity timer of 30 s with 1 s ticks, started right away. reset restarts it when it
        // finishes, so it keeps cycling while the kiosk is idle.
        countDownTimer = object : CountDownTimer(30000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                Log.d("countDownTimer", "Reset UI")
                reset()
            }
        }.start()

        // Built here but only started at the end of initVariables. reset restarts it when
        // setupTimerStarted is false.
        setupTimer = SetupCountDownTimer(this@OtpPhoneFragment, 310000L, 1000)
        // Disables the mobile submit button for 30 s and shows the remaining seconds as two
        // digits. A tick with 29400 ms left shows "29"; one with 5000 ms left shows "05". onFinish
        // re-enables the button as "Verify".
        submitPhoneNoTimer = object : CountDownTimer(30000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setEnabled(false)
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setText("Verifying number.. (" + strSec + ")")
            }

            override fun onFinish() {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setText("Verify")
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setBackground(resources.getDrawable(R.drawable.button_border_green,null))
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setEnabled(true)
            }
        }
        // Same lockout for the access-code button. Its countdown label uses the same "Verifying
        // number.." wording.
        submitAccessCodeTimer = object : CountDownTimer(30000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setEnabled(false)
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setText("Verifying number.. (" + strSec + ")")
            }

            override fun onFinish() {
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setText("Verify")
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setBackground(resources.getDrawable(R.drawable.button_border_green,null))
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setEnabled(true)
            }
        }

        // Leaving the banner: all timers stop, the inactivity window restarts and the login layout
        // is rebuilt from tab_config.
        requireView().findViewById<TextView>(R.id.open_login).setOnClickListener {
            cancelTimers()
            countDownTimer?.start()
            setupTimerStarted = false
            if (isBannerUp)
                setBanner(false)
            setUI()
        }
        requireView().findViewById<Button>(R.id.mobile_login).setOnClickListener(MobileLoginClickListener(this)
        )
        // Only changes the submit button's look. The actual gate is the isChecked test in the
        // submit click listener.
        requireView().findViewById<CheckBox>(R.id.tc_check).setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setBackground(resources.getDrawable(R.drawable.button_border_green,null))
            } else {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setBackground(resources.getDrawable(R.drawable.button_border_grey,null))
            }
        }
        requireView().findViewById<TextView>(R.id.tc_link).setOnClickListener {
            showTermsPopUp()
        }
        requireView().findViewById<CheckBox>(R.id.tc_check1).setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setBackground(resources.getDrawable(R.drawable.button_border_green,null))
            } else {
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setBackground(resources.getDrawable(R.drawable.button_border_grey,null))
            }
        }
        requireView().findViewById<TextView>(R.id.tc_link1).setOnClickListener {
            showTermsPopUp()
        }
        requireView().findViewById<Button>(R.id.access_code_login).setOnClickListener(AccessCodeLoginClickListener(this))
        // Submitting a number is blocked until the terms box is ticked. Otherwise a centred white
        // toast with black text is shown.
        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener {
            if (requireView().findViewById<CheckBox>(R.id.tc_check).isChecked) onMobileValid() else {
                val toast = Toast.makeText(context, "Please tick terms and conditions to proceed", Toast.LENGTH_LONG)
                val toastView = toast?.view
                toast?.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                val toastMessage = toastView?.findViewById(android.R.id.message) as TextView
                toastMessage.setTextSize(resources.getDimension(R.dimen._8ssp))
                toastMessage.setTextColor(resources.getColor(R.color.black,null))
                toastMessage.setBackground(resources.getDrawable(R.drawable.rounded_border, null))
                toastMessage.setPadding(10, 10, 10, 10)
                toast.view.setBackground(resources.getDrawable(R.color.white, null))
                toast?.show()
            }

        }
        // Same terms gate, applied to the access-code form.
        requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setOnClickListener {
            if (requireView().findViewById<CheckBox>(R.id.tc_check1).isChecked) validateAccessCode() else {
                val toast = Toast.makeText(context, "Please tick terms and conditions to proceed", Toast.LENGTH_LONG)
                val toastView = toast?.view
                toast?.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                val toastMessage = toastView?.findViewById(android.R.id.message) as TextView
                toastMessage.setTextSize(resources.getDimension(R.dimen._8ssp))
                toastMessage.setTextColor(resources.getColor(R.color.black,null))
                toastMessage.setBackground(resources.getDrawable(R.drawable.rounded_border, null))
                toastMessage.setPadding(10, 10, 10, 10)
                toast.view.setBackground(resources.getDrawable(R.color.white, null))
                toast?.show()
            }
        }
         // Runs off the main thread in this order: stop the camera, upload logs, request the HOME
         // banner list (handled in updateGetBannerResponse), then fetch location. An exception in
         // one step skips the steps after it.
         doAsync {
             try {
            Timber.d("call stopcam")
            setupModel.stopCamera()
            Timber.d("logsync started")
            AppUtility.uploadFile(context!!)
            Timber.d("getBannerList -request sent")
            bannerModel.getBannerList("HOME")
            Timber.d("get Location")
            getLastLocation()
        } catch (e: Exception) {
            e.printStackTrace()
        }
         }
        setUI()
        // The banner appears only if at least one banner image file is already on disk and nobody
        // has typed yet. Otherwise the login views from setUI stay visible.
        if (getImagesList().size != 0 && isIdle)
        {   setBanner(true)}
        else
        {   setBanner(false)
        }
        // This is the single start on load. The flag tells reset and the text watcher that the
        // timer is running.
        setupTimer?.start()
        setupTimerStarted = true

    }

    //To cancel Timers
    fun cancelTimers() {
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            submitPhoneNoTimer?.cancel()
            submitAccessCodeTimer?.cancel()
            setupTimer?.cancel()
            vipCardTimer?.cancel()
        } catch (e: Exception) {
        }
    }

    /**
     * Hides every login panel, then shows one or more based on the tab_config JSON. A missing or
     * invalid config parses as an empty object, every flag reads false, loginCount is 0, and the
     * mobile-number form is shown. Example: card and mobile enabled, access code disabled gives
     * loginCount 2, and the chooser is shown with the access-code row hidden.
     */
    fun setUI() {
        activity!!.runOnUiThread {
            imm.hideSoftInputFromWindow((view as View).windowToken, 0)
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity!! as MainActivity).hideBackBtn()
            requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.GONE
            val data = try {
                JSONObject(sp.getString("tab_config"))
            }catch (e: Exception){
                JSONObject()
            }
            val vipCardEnabled = data.optBoolean("vip_card_login")
            val mobileEnabled = data.optBoolean("mobile_login")
            val accessCodeEnabled = data.optBoolean("access_code_login")
            loginCount = 0

            // Card polling starts whenever card login is enabled, including when the card is one
            // option in the multi-method chooser.
            if(vipCardEnabled){
                loginCount++
                cardAllowed = true
                pollScanCard()
            }
            if(mobileEnabled) {
                loginCount++
            }
            if(accessCodeEnabled){
                loginCount++
            }
                // With two or more methods, the chooser is shown and the rows and "or" separators
                // of the disabled methods are hidden.
                if (loginCount > 1) {
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.login_type_header)
                    requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.VISIBLE
                    // The mobile_or separator is hidden either when the card option or the mobile
                    // option is missing, because it sits between those two rows.
                    if (!vipCardEnabled) {
                        requireView().findViewById<GifImageView>(R.id.tapCardGif1).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.login_rfid_rl).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.mobile_or).visibility = View.GONE
                    }
                    if (!mobileEnabled) {
                        requireView().findViewById<RelativeLayout>(R.id.mobile_or).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.login_mobile_rl).visibility = View.GONE
                    }
                    if (!accessCodeEnabled) {
                        requireView().findViewById<RelativeLayout>(R.id.access_code_or).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.login_access_code_rl).visibility = View.GONE
                    }
                }
                else if (vipCardEnabled) {
                    cardAllowed = true
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.vip_card_header)
                    requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.VISIBLE
                } else if (accessCodeEnabled) {
                    cardAllowed = false
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.access_code_header)
                    requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.access_code).requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }else{
                    cardAllowed = false
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.mobile_number_header)
                    requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
        }
    }
    /**
     * Issues one card read at a time. It returns without doing anything when the fragment is
     * detached, when a read is already pending, or when another page has been recorded. Each
     * response or error handler clears cardScanPoll and calls this again, which forms the polling
     * loop.
     */
    fun pollScanCard(){
        if(activity != null && !cardScanPoll) {
            if(sp.getString("PAGE") != "PHONE")
             return
            activity!!.runOnUiThread({
                // The pending flag is set on the UI thread right before the request, which blocks
                // a second request until the reply arrives.
                cardScanPoll = true;
                otpModel.getVipCardDetails();
            })
        }
    }

    //To get BatteryStatus
    internal fun getBatteryStatus(): JSONObject {
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus = context?.registerReceiver(null, ifilter)
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING
            val temp: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val charge_level: String = level.toString()
            val status: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Counts as charging if the status is charging or full, or if it is plugged into USB
            // or AC.
            val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            val chargePlug: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
            val actManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)
            val totalMemory: Double = memInfo.totalMem / Math.pow(1024.0, 3.0)
            val availableMemory: Double = (memInfo.availMem / memInfo.totalMem.toDouble()) * 100
            val output = JSONObject()
            output.put("charging", (isCharging || usbCharge || acCharge))
            output.put("battery_level", charge_level)
            if (temp != 0) output.put("temp_in_celc", temp?.toFloat()
                    ?.div(10))
            output.put("ram_size", df.format(totalMemory) + " GB")
            output.put("ram_available", df.format(availableMemory) + " %")
            if (sp.getString("latitude").length > 0)
                output.put("latitude", sp.getString("latitude"))
            if (sp.getString("longitude").length > 0)
                output.put("longitude", sp.getString("longitude"))
            return output
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("getBatteryStatus error : %s",Unit.toString())
            return JSONObject()
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        try {
            if (checkPermissions() && isLocationEnabled()) {
                mFusedLocationClient!!.lastLocation.addOnCompleteListener(activity as MainActivity) { task ->
                    var location: Location? = task.result
                    if (location == null) {
                        requestNewLocationData()
                    } else {
                        sp.addString("latitude", location.latitude.toString())
                        sp.addString("longitude", location.longitude.toString())
                    }
                    Timber.d("lat : ${location?.latitude}, long : ${location?.longitude}")
                }
            } else {
                Timber.d("getLastLocation - ${checkPermissions()} ${isLocationEnabled()} ")
            }
        }catch (e: Exception) {
            e.printStackTrace()
            Timber.e("getLastLocation error :%s",Unit.toString())
        }
    }


    private fun isLocationEnabled(): Boolean {
        var locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun checkPermissions(): Boolean {
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun requestNewLocationData() {
        try {
            var mLocationRequest = LocationRequest()
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest.interval = 0
            mLocationRequest.fastestInterval = 0
            mLocationRequest.numUpdates = 1

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as MainActivity)
            mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest, mLocationCallback,
                    Looper.myLooper()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the fresh fix under the same latitude/longitude keys that getBatteryStatus reads.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            var mLastLocation: Location = locationResult.lastLocation
            sp.addString("latitude", mLastLocation.latitude.toString())
            sp.addString("longitude", mLastLocation.longitude.toString())
            Timber.d("Callback -> lat : ${mLastLocation.latitude}, long1 : ${mLastLocation.longitude}")
        }
    }

    //For view Presenter
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    // Hides status and navigation bars in sticky immersive mode
    fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Run on load, on inactivity reset and after access-code or OTP failures. The current order id
     * is copied to last_transacted_order_id before order_id is blanked, so it has to stay above
     * that line. pi_idle_check is set true here, which re-enables the idle update checks.
     */
    private fun resetPreferences() {
        sp.addInt("reconnect_count", 0)
        sp.addString("user_phone", "")
        sp.addString("session_id", "")
        if (sp.getString("order_id").length > 0) {
            sp.addString("last_transacted_order_id", sp.getString("order_id"))
        }
        sp.addString("order_id", "")
        sp.addBoolean("access_code_entry", false)
        sp.addString("refill_agent_phone", "")
        sp.addString("proposed_item_list", "")
        sp.addString("selected_product_list", "")
        sp.addInt("total_count",0)
        sp.addString("doors_to_open", "")
        sp.addString("calculated_price", "0")
        sp.addString("total_bill_amount", "0")
        sp.addBoolean("pi_idle_check", true)
        sp.addString("amount_to_debit", "0")
        sp.addBoolean("start_imei_timer", false)
        sp.addBoolean("service_started", false)
        sp.addString("wallet_balance", "")
        sp.addString("post_paid_threshold", "")
        sp.addBoolean("dooropenloaded", false)

    }

    /**
     * Asks setupModel for a Pi update check. Then, if pi_deployed is false and a camera IP is
     * stored, it runs an update command on the camera host over SSH. A deployToMachine return of
     * 101, while no update is already running, opens the update screen.
     */
    fun checkforPiUpdate() {
        doAsync {
            try {
                setupModel.piUpdateCheck()
                if (!sp.getBoolean("pi_deployed")) {
                    if (sp.getString("camera_ip").length > 0) {
                        Timber.d("pi update check - ssh started")
                        val command =
                                "cd /neuu/app && sudo wget https://updates.example/updateCameraPI.sh -O updateCameraPI.sh && sudo chmod +x updateCameraPI.sh && sudo ./updateCameraPI.sh"
                        if (sshClient.deployToMachine(
                                        sp.getString("camera_ip"),
                                        "pi",
                                        "<SSH_PASSWORD>",
                                        command) == 101 && !isUpdateStarted) {
                            Timber.d("camera pi update check- ssh update found")
                            isUpdateStarted = true
                            sp.addString("which_upgrade", "pi_ssh_update")
                            setPIUpdateScreen()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Accepts only exactly 10 characters. For example, "98765" turns the field red and shows a
     * toast. On success the session id is the number followed by CommonUtil's time string. The OTP
     * request is sent and the 30 s button lockout starts.
     */
    private fun onMobileValid() {
        if (activity != null) {
            activity!!.runOnUiThread {
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                phone = requireView().findViewById<EditText>(R.id.phoneNo).text.toString()
                if (phone.length == 10) {
                    val sessionId = phone + CommonUtil.getCurrentTimeWithoutColon()
                    sp.addString("session_id", sessionId)
                    EventLogger.addEvent(context!!, Event.MOBILE_NUMBER_ENTERED, HashMap<String, Any>())
                    otpModel.sendOtpRequest(phone)
                    submitPhoneNoTimer?.start()
                    (activity!! as MainActivity).hideBackBtn()
                } else {
                    requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.RED)
                    val toast = Toast.makeText(context, "Please enter a valid mobile number", Toast.LENGTH_LONG)
                    val toastView = toast?.view
                    toast?.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                    val toastMessage = toastView?.findViewById(android.R.id.message) as TextView
                    toastMessage.setTextSize(resources.getDimension(R.dimen._8ssp))
                    toastMessage.setTextColor(resources.getColor(R.color.black,null))
                    toastMessage.setBackground(resources.getDrawable(R.drawable.rounded_border, null))
                    toastMessage.setPadding(10, 10, 10, 10)
                    toast.view.setBackground(resources.getDrawable(R.color.white, null))
                    toast?.show()
                }
            }
        }
    }

    /**
     * Accepts only exactly 6 characters. On success it builds a session id from the code plus the
     * time string, requests the order data and locks the button for 30 s. The reply arrives in
     * updateGetAccessCodeData.
     */
    private fun validateAccessCode() {
        requireView().findViewById<EditText>(R.id.access_code).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
        accessCode = requireView().findViewById<EditText>(R.id.access_code).text.toString()
        if (accessCode.length == 6) {
            val sessionId = accessCode + CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id", sessionId)
            EventLogger.addEvent(context!!, Event.ACCESS_CODE_ENTERED, HashMap<String, Any>())
            otpModel.getAccessCodeOrderData(accessCode)
            submitAccessCodeTimer?.start()
            (activity!! as MainActivity).hideBackBtn()
        } else {
            requireView().findViewById<EditText>(R.id.access_code).backgroundTintList = ColorStateList.valueOf(Color.RED)
            val toast = Toast.makeText(context, "Please enter a valid access code", Toast.LENGTH_LONG)
            val toastView = toast?.view
            toast?.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            val toastMessage = toastView?.findViewById(android.R.id.message) as TextView
            toastMessage.setTextSize(resources.getDimension(R.dimen._8ssp))
            toastMessage.setTextColor(resources.getColor(R.color.black, null))
            toastMessage.setBackground(resources.getDrawable(R.drawable.rounded_border, null))
            toastMessage.setPadding(10, 10, 10, 10)
            toast.view.setBackground(resources.getDrawable(R.color.white, null))
            toast?.show()
        }
    }

    /**
     * These setup callbacks need no handling on this screen.
     */
    override fun updateStopCam() {}
    override fun updateStatusCapture() {}
    override fun updateMachineId(res: Any) {
    }

    override fun updateTabConfig(res: String?) {

    }

    override fun handleTabConfigError() {

    }

    @Throws(JSONException::class)
    override fun updateVipCardResponse(res: String?) {
        cardScanPoll = false;
        Timber.d("updateVipCardResponse  -  ${res}")
        var response = try {
            JSONObject(res)
        } catch (e: Exception) {
            JSONObject()
        }
        val data = response.optJSONObject("data")
        // When card login isn't the active mode, the reply is discarded and reading continues.
        if (!cardAllowed) {
            pollScanCard();
            return;
        }
        // Login succeeds only when status is the string "True" and the data has a 10-character
        // mobile, a card number, an order id, a non-zero door_size, at least one active door and
        // state CARD_DETECTED.
        if (response.optString("status") == "True" && response.has("data")) {
            Timber.d("updateVipCardResponse - $res")
            val map = HashMap<String, Any>()
            map["RD"] = response
            EventLogger.addEvent(context!!, Event.READ_VIP_CARD_RESPONSE_RECEIVED, map)
            val mobile = data.optString("mobile")
            val cardNumber = data.optString("card_number")
            val state = data.optString("state")
            val name = data.optString("name","")
            val info = data.optJSONObject("info") ?: JSONObject()
            val orderId = info.optString("order_id")
            val doorSize = info.optInt("door_size")
            val doors = info.optJSONArray("active_doors") ?: JSONArray()
            var doorId = ""
            if (doors.length() > 0) {
                // Door ids are joined with no separator. For example, ["3","12"] becomes "312".
                for (i in 0 until doors.length()) {
                    doorId += doors.getString(i)
                }
            }
            if (mobile.length == 10 && cardNumber.length > 0 && orderId.length > 0 && doorSize != 0 && doorId.length > 0 && state == "CARD_DETECTED") {
                sp.addString("user_phone", mobile)
                sp.addString("order_id", orderId)
                sp.addString("doorSize", doorSize.toString())
                sp.addString("door_id", doorId)
                val sessionId = mobile + CommonUtil.getCurrentTimeWithoutColon()
                sp.addString("session_id", sessionId)
                EventLogger.addEvent(context!!, Event.CARD_DETECTED, HashMap<String, Any>())
                vipCardStatus(true,"Welcome $name to ShopBox !")
            } else {
                var msg = "Error scanning card.\nPlease try again later"
                if (response.optString("msg").length > 0) {
                    msg = response.optString("msg")
                }
                // A detected card that fails validation shows the error message. Any other state
                // keeps polling.
                if (state == "CARD_DETECTED") {
                    EventLogger.addEvent(context!!, Event.INVALID_CARD, HashMap<String, Any>())
                    vipCardStatus(false, msg)
                } else
                    pollScanCard();
            }
        } else {
            val state = data?.optString("state")
            var msg = "Error scanning card.\nPlease try again later"
            if (response.optString("msg").length > 0) {
                msg = response.optString("msg")
            }
            if (state == "CARD_DETECTED") {
                vipCardStatus(false, msg)
            } else if(state == "CARD_NO_READER"){
                activity?.runOnUiThread {
                    if((activity!! as MainActivity).ll_cart_card_view != null) {
                        msg = "Card reader not found"
                        (activity!! as MainActivity).ll_cart_card_view?.visibility = View.GONE
                    }
                    (activity!! as MainActivity).cartFullToast(msg)
                    Handler().postDelayed({
                        (activity!! as MainActivity).getReadCardDetails()
                    }, 2000)
                }
            }else{
                pollScanCard();
            }

        }
    }

    /**
     * On a transport error the pending flag is cleared and a new read is requested immediately.
     * pollScanCard itself hops to the UI thread.
     */
    override fun handleVipCardError() {
        doAsync {
            cardScanPoll = false;
            pollScanCard();
        }
    }
    private fun vipCardStatus(status: Boolean, message: String){
        if (activity != null) {
            activity!!.runOnUiThread(VipCardStatusRunnable(this@OtpPhoneFragment,message,status))
        }
    }

    /**
     * Acts only while pi_idle_check is true. status must parse as the integer 1: a string "1" or
     * 1.0 does not match. With no update found, the chain moves to the camera check if camera_url
     * is longer than one character, or else looks up the camera IP first. A parse failure takes
     * the same fallback.
     */
    override fun updatePiVerCheck(res: String?) {
        try {
            if (sp.getBoolean("pi_idle_check")) {
                val response = JSONObject(res)
                val status = response.opt("status")
                if (status == 1 && !isUpdateStarted){
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", response.optString("message"))
                    sp.addString("which_upgrade", "pi_api_update")
                    setPIUpdateScreen()
                } else {
                    if (sp.getString("camera_url").length > 1)
                        setupModel.cameraPiUpdateCheck()
                    else
                        setupModel.getCameraIpAddress()
                }
            }
        } catch (e: Exception) {
            if (sp.getBoolean("pi_idle_check")) {
                if (sp.getString("camera_url").length > 1)
                    setupModel.cameraPiUpdateCheck()
                else
                    setupModel.getCameraIpAddress()
            }
            e.printStackTrace()
        }
    }

    override fun handlePiVerCheckError() {

    }

    internal fun setBanner(show: Boolean) {
      activity!!.runOnUiThread(SetBannerRunnable(this@OtpPhoneFragment,show))
    }

    /**
     * TimerTask runs on a timer thread, so its work is handed to the UI thread, and only while the
     * fragment is attached.
     */
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            if (activity != null) {
                activity!!.runOnUiThread(MyTimerTaskRunnable(this@OtpPhoneFragment))
            }
        }
    }

    /**
     * Stops timers and update checks, asks the activity to fetch wallet, card and consult data,
     * then opens MpinFragment or OtpFragment depending on the mpinEnabled value updateOtpResponse
     * just stored.
     */
    private fun setOTPScreen() {
        setupTimerStarted = false
        cancelTimers()
        sp.addBoolean("pi_idle_check", false)
        (activity!! as MainActivity).getWalletBalance()
        (activity!! as MainActivity).getStoredCards()
        (activity!! as MainActivity).checkConsultWallet()
        if(sp.getBoolean("mpinEnabled"))
            (activity!! as MainActivity).fragmentReplace(MpinFragment())
        else
            (activity!! as MainActivity).fragmentReplace(OtpFragment())

    }

    /**
     * Stops the timers and pauses idle update checks before showing the update fragment, so no
     * reset interrupts it.
     */
    private fun setPIUpdateScreen() {
        cancelTimers()
        sp.addBoolean("pi_idle_check", false)
        (activity!! as MainActivity).fragmentReplace(PiUpdateFragment())

    }

    /**
     * The dialog is kept in alertCreate so reset can dismiss it when the inactivity timer fires.
     */
    private fun showTermsPopUp() {
        activity?.runOnUiThread {
            val alert: AlertDialog.Builder = AlertDialog.Builder(context!!)
            val title = TextView(context!!)
            title.text = "TERMS AND CONDITIONS"
            title.gravity = Gravity.CENTER
            title.setTextColor(resources.getColor(R.color.roboto_black, null))
            title.textSize = 25f
            title.setPadding(5, 5, 5, 5)
            title.setTypeface(null, Typeface.BOLD)
            alert.setCustomTitle(title)
            alert.setView(R.layout.pop_up_terms)
            alert.setPositiveButton("Accept", TermsAcceptListener)
            alertCreate = alert.create()
            alertCreate?.show()
        }
    }

    /**
     * Treats each key of the stored BannerImageList JSON as a file name in the private
     * productimages directory, and lists only the files that exist. For example, keys a.png and
     * b.png with only a.png saved give [a.png]. Missing or invalid JSON gives an empty list.
     */
    fun getImagesList(): ArrayList<String> {
        var imageList = ArrayList<String>()
        try {
            val cw = ContextWrapper(context!!)
            val directory = cw.getDir("productimages", Context.MODE_PRIVATE)
                var data = try {JSONObject(sp.getString("BannerImageList"))} catch (e: Exception) {JSONObject()}
            val imgArr = data.keys()
            while (imgArr.hasNext()) {
                val key = imgArr.next()
                val f = File(directory.absolutePath, key)
                if (f.exists()) {
                    imageList.add(key)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imageList
    }

    //Access code response
    override fun updateGetAccessCodeData(response: JSONObject) {
        try {
            Timber.d("updateGetAccessCodeData res-  ${response}")
            val status = response.optBoolean("status")
            response.optString("msg")
            val data = response.optJSONObject("data")
            if (status && data.getString("access_code")==accessCode) {
                val proposedSkusStr = data.getString("proposed_sku_json")
                val proposedSkus = JSONArray(proposedSkusStr)
                val productDetails = ProductDetails()
                val skuList = ArrayList<Skus>()
                if (proposedSkus.length() != 0) {
                    var doorList = ArrayList<Int>()
                    for (i in 0 until proposedSkus.length()) {
                        val obj = proposedSkus.getJSONObject(i)
                        val sku = Skus()
                        sku.setName(obj.optString("name"))
                        sku.setSkuid(obj.optInt("skuid"))
                        sku.setDoor_id(obj.optInt("door_id"))
                        sku.setQty(obj.optInt("qty"))
                        sku.setUnit_price(obj.optDouble("unit_price",0.0))
                        // The line total is quantity times unit price: qty 2 at 45.5 gives 91.0. A
                        // missing unit_price counts as 0.0.
                        sku.setSku_total(sku.getQty() * sku.getUnit_price())
                        // Doors are collected only for SKUs with a positive quantity, each door
                        // once. After sorting they are stored as the list's text form, such as
                        // "[1, 4]".
                        if (sku.getQty()>0 && !doorList.contains(sku.getDoor_id()))
                            doorList.add(sku.getDoor_id())
                        skuList.add(sku)
                    }
                    productDetails.setOrderId(data.getString("order_id"))
                    productDetails.setRes(true)
                    productDetails.setSkus(skuList)
                    productDetails.setTotal_amount(data.getDouble("invoice_bill"))
                    Collections.sort(doorList)
                    sp.addString("doors_to_open",doorList.toString())
                    sp.addString("proposed_item_list",productDetails.toString())
                    sp.addString("access_code",data.getString("access_code"))
                    sp.addString("order_id",data.getString("order_id"))
                    sp.addString("user_phone", data.getString("mobile"))
                    sp.addString("calculated_price", data.getString("invoice_bill"))
                    sp.addString("total_bill_amount",data.getString("bill_amount"))
                    if (doorList.size > 0 && data.getString("order_id").length > 0) {
                        cancelTimers()
                        val session = sp.getString("session_id")
                        if (session.length > 1) {
                            // The camera is started at most once per session: start_cam records
                            // the session id it was started for.
                            if (sp.getString("start_cam") != session)
                            {
                                doAsync {
                                    try{
                                       sp.addString("start_cam", session)
                                        setupModel.startCamera()
                                    }catch(e:Exception){
                                                e.printStackTrace()
                                            }

                                }
                            }
                        }
                        // access_code_entry marks this session as started by access code rather
                        // than by OTP.
                        sp.addBoolean("access_code_entry", true)
                        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                        EventLogger.addEvent(context!!,Event.ACCESS_CODE_VERIFIED, HashMap<String,Any>())
                        (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                        return
                    }
                }
                handleAccessCodeDataError()
            } else {
                   handleAccessCodeDataError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleAccessCodeDataError()
        }
    }
    /**
     * Clears any partially written session data before showing the failure message.
     */
    override fun handleAccessCodeDataError() {
        resetPreferences()
        showAccessCodeFailed()
    }

    override fun handleNetworkError(error: String?) {

    }

    /**
     * The response maps image names to URLs. Each non-empty URL is downloaded in the background
     * and saved under its key. BannerImageList is stored before the downloads finish.
     * getImagesList only counts files that exist, so the banner appears only once images are
     * saved. An empty object or unparsable text clears both keys and hides a visible banner.
     */
    override fun updateGetBannerResponse(response: String) {
        try {
            Timber.d("updateGetBannerResponse - $response")
            val data = JSONObject(response)
            sp.addString("bannerJson", response)
            val imgArr = data.keys()
            if (imgArr.hasNext()) {
                while(imgArr.hasNext()) {
                    try {
                        val key = imgArr.next()
                        val url = data.optString(key)
                        if (url.length > 0) {
                            doAsync {
                                AppUtility.saveToInternalStorage(
                                    context!!,
                                    Picasso.get().load(url).get(),
                                    key
                                )
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("Exception img url:", imgArr.toString())
                    }
                }
                sp.addString("BannerImageList", response)
            } else {
                sp.addString("BannerImageList", "")
                sp.addString("bannerJson", "")
                if (isBannerUp)
                    setBanner(false)
            }
        } catch (e: Exception) {
            sp.addString("BannerImageList", "")
            sp.addString("bannerJson", "")
            if (isBannerUp)
                setBanner(false)
        }
    }

    override fun handleGetBannerError() {
        Log.d("getBannerList", "response failed")
        sp.addString("BannerImageList", "")
        sp.addString("bannerJson", "")
        if (isBannerUp)
            setBanner(false)
    }

    //Otp response
    override fun updateOtpResponse(response: JSONObject) {
        if (activity != null) {
            activity!!.runOnUiThread {
                    if (response.has("result") && response.getBoolean("result")) {
                        // The PIN is left out of the log output
                        val loggedResponse = JSONObject(response.toString())
                        loggedResponse.remove("mpin")
                        Log.d("otp response", loggedResponse.toString())
                        mpin = response.optString("mpin")
                        mpinEnabled = response.optBoolean("isMpinEnabled", false)
                        userType = response.optString("type")

                        sp.addString("mpin", response.optString("mpin"))
                        sp.addBoolean("mpinEnabled", response.optBoolean("isMpinEnabled", false))
                        sp.addString("offers_list", response.optJSONArray("offers").toString())
                        sp.addString("type", response.optString("type"))
                        sp.addString("enableAutoOtp", response.optString("enableAutoOtp"))
                        sp.addBoolean("isVipEnabled", response.optBoolean("isVipEnabled"))
                        var userDisabled = response.optBoolean("isUserDisabled", false)
                        sp.addBoolean("isUserDisabled", userDisabled)
                        sp.addInt("vipThreshold", response.optInt("vipThreshold", 200))
                        // user_phone is written only on this path, so a failed attempt leaves it
                        // as the empty value resetPreferences set.
                        if (userType != "" && mpin != "" && !userDisabled) {
                            sp.addString("user_phone", phone)
                            hideNavigation()
                            setOTPScreen()
                        } else {
                            showOtpFailed(userDisabled)
                        }
                    } else {
                        showOtpFailed(false)
                    }
            }
        }
    }

    private fun showOtpFailed(userDisabled: Boolean) {
        activity!!.runOnUiThread(ShowOtpFailedRunnable(this@OtpPhoneFragment,userDisabled))
    }
    private fun showAccessCodeFailed() {
        activity!!.runOnUiThread(ShowAccessCodeFailedRunnable(this@OtpPhoneFragment))
    }

    /**
     * Same cleanup as the access-code error: clear the session, then show the failure, passing
     * false for the disabled-user flag.
     */
    override fun handleOtpError() {
        resetPreferences()
        showOtpFailed(false)
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {

    }

    override fun handleSubmitMPINError() {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleMPINOtpError() {
    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun handleIvrError() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * Continues the update chain only while pi_idle_check is true. It stores the camera IP, builds
     * camera_url on port 8100, and starts the camera version check. IPs of one character or less
     * are ignored.
     */
    override fun updateGetCameraIp(res: String?) {
        try {
            val response = JSONObject(res)
            if (res != "" && response.getBoolean("success")) {
                if (sp.getBoolean("pi_idle_check")) {
                    val camera_ip = response.getString("camera_ip")
                    if (camera_ip.length > 1) {
                        sp.addString("camera_ip", camera_ip)
                        sp.addString("camera_url", "http://$camera_ip:8100")
                        setupModel.cameraPiUpdateCheck()
                    }
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleGetCameraIpError() {

    }

    /**
     * Same rule as updatePiVerCheck: integer status 1 with no update already running opens the
     * update screen, recorded as camera_pi_update.
     */
    override fun updateCameraPiVerCheck(res: String?) {
        try {
            if (sp.getBoolean("pi_idle_check")) {
                val response = JSONObject(res)
                val status = response.opt("status")
                if (status == 1 && !isUpdateStarted){
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", response.optString("message"))
                    sp.addString("which_upgrade", "camera_pi_update")
                    setPIUpdateScreen()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Blanking camera_url makes the next updatePiVerCheck look up the camera IP again instead of
     * calling a stale address.
     */
    override fun handleCameraPiVerCheckError() {
        sp.addString("camera_url", "")
    }

    override fun updateCheckServer(res: String?) {
        TODO("not implemented")

    }

    override fun handleCheckServer() {
        TODO("not implemented")

    }

    /**
     * Serves imageIDs as fixed 100×100 px icons with 10 px padding. Recycled views are reused and
     * only their image is swapped. Items and ids aren't used, so they return null and 0.
     */
    inner class ImageAdapterGridView(private val mContext: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return imageIDs.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val mImageView: ImageView
            if (convertView == null) {
                mImageView = ImageView(mContext)
                mImageView.setLayoutParams(GridLayoutManager.LayoutParams(100, 100))
                mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                mImageView.setPadding(10, 10, 10, 10)
            } else {
                mImageView = convertView as ImageView
            }
            mImageView.setImageResource(imageIDs.get(position))
            return mImageView
        }
    }

    /**
     * Stops every timer and pauses update checks before the view goes. Exceptions are swallowed,
     * so super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        try {
            setupTimerStarted = false
            cancelTimers()
            sp.addBoolean("pi_idle_check", false)
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: Exception) {
        }
        super.onDestroyView()

    }



    /**
     * Called when the inactivity timer finishes. If clearing the phone field fires the shared text
     * watcher, its effects (isIdle false, pi_idle_check false, setupTimer cancelled with its flag
     * cleared) are undone by the lines that follow: isIdle is set, resetPreferences re-enables
     * checks, and the setup timer restarts because its flag is false.
     */
    fun reset() {
        requireView().findViewById<EditText>(R.id.phoneNo).getText().clear();
        isIdle = true
        cardAllowed = true
        phone = ""
        requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
        resetPreferences()
        alertCreate?.dismiss()
        alertCreate?.cancel()
        // Restarting here keeps the 30 s idle cycle going for as long as nobody uses the screen.
        countDownTimer?.start()
        if (!setupTimerStarted) {
            setupTimerStarted = true
            setupTimer?.start()
        }
        // Goes back to the banner if any banner image is saved, otherwise to the login layout.
        if(getImagesList().size != 0)
        setBanner(true)
        else{
            setUI()
        }
    }
}
