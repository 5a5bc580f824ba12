/*
 * Drives the startup screen that finds the machine on the local network, checks that its IMEI
 * matches the stored one, loads its configuration and then moves on to a landing screen.
 * initVariables builds a one-minute connectTimer and calls connect. connect either pings the
 * stored address through connectToMachine or, after five attempts, scans the Wi-Fi subnet through
 * startCheckIp and getMachineIp. Each success path reaches getMachineId, whose reply comes back to
 * updateMachineId and then goes on to updateCheckServer and updateTabConfig. Every failure goes to
 * machineUnreachable or handleNetworkError, which show the activity's error panel and restart
 * connectTimer; its onFinish calls connect again. All state is shared through keys in the
 * "Load_cell_data" preferences.
 */
package com.meltevia.loadcell.Setup.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.text.format.Formatter
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import timber.log.Timber

/**
 * Serves as the callback target for both SetupModel and AppCheckModel, which are created in
 * initVariables with this fragment as their presenter.
 */
class SetupFragment : BaseFragment(), SetupPresenter, AppCheckPresenter{
    lateinit var sp: SharedPreferenceHelper
    /**
     * Time of the first tap in the current tap sequence on the setup message; 0 means no sequence
     * has started yet.
     */
    private var startMillis = 0L

    /**
     * Retry clock: the error paths start it, and when it runs out onFinish calls connect again;
     * while it ticks it also watches for the nightly reboot window. Success paths and
     * onDestroyView cancel it.
     */
    internal var connectTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    private var debugclicks = 0
    /**
     * Five-second connect, write and read timeouts, so a missing host fails fast in both the
     * /pingIMEI call and each /ping probe of the subnet scan.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()


    private lateinit var imm: InputMethodManager

    internal lateinit var setupModel: SetupModel
    internal lateinit var appCheckModel: AppCheckModel

    /**
     * "HH" gives the hour 00–23 in the device's default time zone; onTick parses it to detect the
     * 3 AM hour.
     */
    private var hourFormat = SimpleDateFormat("HH")
    /**
     * Today's date, passed to rebootCheck and saved as date_restarted so that reboots can be tied
     * to a calendar day.
     */
    private val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun setLayoutId(): Int {
        return R.layout.fragment_setup
    }


    override fun initVariables(view: View) {
        // Hides the status and navigation bars in sticky immersive mode, so the screen stays
        // full-screen until the user swipes.
        activity?.window?.decorView?.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE


        sp =
            SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "SETUP")
        EventLogger.addEvent(context!!, Event.SETUP_FRAGMENT_LOADED,HashMap<String,String>())
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)

        setupModel = SetupModel(view.context,this)
        appCheckModel = AppCheckModel(view.context,this)

        view.findViewById<TextView>(R.id.setup_msg).text =
            resources.getString(R.string.setup_msg)

        // Five taps within three seconds of the first one open the settings
        view.findViewById<TextView>(R.id.setup_msg).setOnClickListener {
            val time = System.currentTimeMillis()
            // Example: taps at 0, 400, 900, 1500 and 2200 ms. The first tap sets startMillis and
            // resets the count to 0, and the next four raise it to 4, which opens settings. Any
            // tap more than 3000 ms after startMillis starts a new sequence. Taps 6 and later in
            // the same window push the count past 4 and do not open settings again.
            if (startMillis != 0L && time - startMillis <= 3000) {
                debugclicks++
            } else {
                startMillis = time
                debugclicks = 0
            }
            if (debugclicks == 4) {
                (activity!! as MainActivity).openSetting()
            }
        }
        // Counts down 60 000 ms and ticks every second.
        connectTimer = object : CountDownTimer(1 * 60 * 1000.toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val now = Date()
                // The remaining seconds are formatted and then parsed back to an int, so the ticks
                // near 10 seconds left read as 10. With 1 s ticks, this check fires about once per
                // minute-long run.
                val strSec: String = String.format("%02d", millisUntilFinished / 1000)
                val secondsLeft = strSec.toInt()
                val date = onlyDateFormat.format(now)
                // During the 3 AM hour, reboot the device if rebootCheck allows it for today
                if (hourFormat.format(now).toInt() == 3 && secondsLeft == 10) {
                    // rebootCheck weighs the stored tab configuration, the last restart date and
                    // today's date. The date is saved before rebooting so later ticks pass the new
                    // restart date to rebootCheck.
                    if (CommonUtil.rebootCheck(sp.getString("tab_config"),sp.getString("date_restarted"),date)) {
                        sp.addString("date_restarted",date)
                        val fh = FileHandler()
                        fh.appendLogs(
                            "APP_REBOOT",
                            "IMEI^" + sp.getString("imei")
                                    + "|RESTART_AT^" + CommonUtil.getTimeStampinString()
                        )
                        MyApplication.getInstance().rebootDevice()
                    }
                }
            }

            override fun onFinish() {
                // When the countdown expires, connect starts another attempt, which makes this
                // timer the retry loop.
                connect()
            }
        }
        sp.addBoolean("start_imei_timer", false)
        // The first attempt starts at once, without waiting for the timer.
        connect()

    }

    /**
     * Callers include background threads and timer callbacks, so all UI work is posted to the UI
     * thread. The catch only sees exceptions thrown while posting, not those raised inside the
     * Runnable.
     */
    internal fun connect() {
        try {
            activity?.let {
                it.runOnUiThread(java.lang.Runnable {
                    Timber.d("func -> connect")
                    // With no stored IMEI, shows a prompt and switches to ConfigureImeiFragment
                    // after 3 seconds.
                    if (sp.getString("imei") != "") {
                        // The count is read before it is incremented. Stored counts 0 to 4 give
                        // five direct attempts at the stored address, and 5 or more switch to a
                        // subnet scan. The retry button sets the count to 6 to force a scan.
                        val res_count = sp.getInt("reconnect_count")
                        sp.addInt("reconnect_count", res_count + 1)
                        (activity as MainActivity).hideError()

                        if (res_count < 5) {
                            view!!.findViewById<TextView>(R.id.setup_msg).text =
                                "Connecting to " + sp.getString("imei");
                            // Waits 2 seconds and then runs the blocking ping on a background
                            // thread.
                            object : CountDownTimer(2000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {

                                }

                                override fun onFinish() {
                                    doAsync {
                                        connectToMachine()
                                    }
                                }
                            }.start()
                        } else {
                            view!!.findViewById<TextView>(R.id.setup_msg).text =
                                "Searching for machine " + sp.getString("imei")
                            // The scan makes blocking socket and HTTP calls, so it runs off the UI
                            // thread.
                            doAsync {
                                startCheckIp()
                            }
                        }
                    } else {
                        (activity as MainActivity).hideError()
                        view!!.findViewById<TextView>(R.id.setup_msg).text =
                            "Please configure IMEI"

                        object : CountDownTimer((1 * 3000).toLong(), 1000) {
                            override fun onTick(millisUntilFinished: Long) {

                            }

                            override fun onFinish() {
                                // The retry timer is stopped so it cannot call connect after the
                                // screen has moved to IMEI setup.
                                connectTimer?.cancel()
                                if (activity != null) {
                                    (activity as MainActivity).hideError()
                                    (activity as MainActivity).fragmentReplace(ConfigureImeiFragment())
                                }
                            }
                        }.start()
                    }
                })
            }
        } catch (e: Exception) {
            machineUnreachable("")
        }
    }

    /**
     * Posted to the UI thread after a successful ping. It shows the configuring message and hands
     * over to getMachineId, which posts its own work to the UI thread again.
     */
    inner class ConnectToMachineRunnable(private val setup: SetupFragment) : Runnable{
        override fun run() {
            Timber.d("ConnectToMachineRunnable")
            (setup.activity as MainActivity).hideError()
            setup.view!!.findViewById<TextView>(R.id.setup_msg).text =
                "Configuring Machine"

            setup.getMachineId()
        }
    }

    /**
     * Blocking HTTP GET to /pingIMEI on port 5000 of the stored pi_ip_address, so it must run in
     * doAsync. A non-2xx status or any exception, including a 5 s timeout, routes to
     * machineUnreachable.
     */
    internal fun connectToMachine() {
        try {
            Timber.d("func -> connectToMachine")
            val url =
                "http://" + sp.getString("pi_ip_address") + ":" + "5000" + "/pingIMEI"
            val request = Request.Builder().url(url).get().build()

            val response = client.newCall(request).execute()
            // The status code is still readable after close because it comes from the response
            // line, not the body. isSuccessful covers 200–299.
            response.close()
            if (response.isSuccessful) {
                activity?.let {
                    it.runOnUiThread(ConnectToMachineRunnable(this))
                }
            } else {
                machineUnreachable("")
            }
        } catch (e: Exception) {
            machineUnreachable("")
        }
    }

    /**
     * Fills the activity's error panel with "Unable to connect to <imei>." and, on the next line,
     * the given message, which stays blank when the message is empty. It then restarts
     * connectTimer, so connect runs again after a minute unless Try Again is pressed first.
     */
    private fun machineUnreachable(message: String) {
        activity?.let {
            it.runOnUiThread(Runnable {
                Timber.d("func -> machineUnreachable")

                (activity as MainActivity).showError()

                activity?.let {
                    val errorText1 = it.findViewById(R.id.error_text1) as TextView?
                    errorText1?.text = "Unable to connect to " + sp.getString("imei") + "." + "\n" + message
                }
                activity?.let {
                    val errorText1 = it.findViewById(R.id.error_text1) as TextView?
                    errorText1?.visibility = View.VISIBLE
                }

                activity?.let {
                    val error_text = it.findViewById(R.id.error_text2) as TextView?
                    error_text?.text = ""
                }
                activity?.let {
                    val error_text = it.findViewById(R.id.error_text2) as TextView?
                    error_text?.visibility = View.VISIBLE
                }

                activity?.let {
                    val errorTimer = it.findViewById(R.id.error_timer) as TextView?
                    errorTimer?.visibility = View.INVISIBLE
                }
                activity?.let {
                    val error_tryagain = it.findViewById(R.id.error_tryagain) as Button?
                    error_tryagain?.visibility = View.VISIBLE
                }
                activity?.let {
                    val errorImg = it.findViewById(R.id.error_img) as ImageView?
                    errorImg?.background =
                        resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
                activity?.let {
                    val error_tryagain = it.findViewById(R.id.error_tryagain) as Button?
                    error_tryagain?.setOnClickListener {
                        (activity as MainActivity).hideError()
                        if (connectTimer != null)
                            connectTimer?.cancel()
                        // Setting the count to 6 makes connect skip the stored address and scan
                        // the subnet straight away.
                        sp.addInt("reconnect_count", 6)
                        connect()
                    }
                }
                connectTimer?.start()

            })
        }
    }

    internal fun startCheckIp() {
        Timber.d("func -> startCheckIp")
        val ip = getIp()
        val ipArr = ip.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val iptoCheck = ipArr[0] + "." + ipArr[1] + "." + ipArr[2] + "."
        getMachineIp(iptoCheck)
    }

    /**
     * Runs setupModel.getMachineId on the UI thread; its reply arrives through updateMachineId.
     */
    internal fun getMachineId() {
        try {
            activity?.let {
                it.runOnUiThread(java.lang.Runnable {
                    Timber.d("func -> getMachineId")
                    (activity as MainActivity).hideError()
                    this@SetupFragment.view?.findViewById<TextView>(R.id.setup_msg)?.text =
                        "Configuring Machine"
                    setupModel.getMachineId()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("getMachineId  error : " + Unit)
            handleNetworkError("Unable to connect to machine")
        }
    }

    /**
     * True only when the active network is Wi-Fi and is connected or connecting. A null active
     * network gives false.
     */
    private fun isWifiConnected(): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork?.isConnectedOrConnecting == true && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    private fun getIp(): String {
        Timber.d("func -> getIp")
        var currentIp = "192.168.0.0"
        if (isWifiConnected()) {
            val wifiMgr =
                activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiMgr.connectionInfo;
            currentIp = Formatter.formatIpAddress(info.ipAddress)
        }
        return currentIp
    }

    /**
     * Runs in two phases. First it tries a TCP connect to port 5000 on hosts .0 to .255, with a
     * 100 ms timeout, or 500 ms for hosts 100–199. In the worst case that is 156×100 + 100×500 ms,
     * about 66 s. It then sends HTTP GET /ping to each open host in ascending order.
     */
    private fun getMachineIp(ip: String) {
        Timber.d("func -> getMachineIp")
        var isPiFound = false
        var availableIp = java.util.ArrayList<Int>()
        // Probe port 5000 on every host of the subnet
        run loop@{
            (0..255).forEach {
                try {
                    val socket = Socket()
                    var timeout = 100
                    if (it in 100..199) {
                        timeout = 500
                    }
                    val address = InetSocketAddress(ip + it, 5000)
                    Timber.d("ip to search " + ip + it)
                    socket.connect(address, timeout)
                    Timber.d(ip + it + " - open")
                    // Only hosts that accepted the TCP connection are kept for the HTTP phase.
                    // Failed connects are swallowed by the empty catch.
                    availableIp.add(it)
                    socket.close()
                } catch (e: Exception) {
                }
            }
        }

        availableIp?.let {
            for (i in 0 until (availableIp!!.size)) {
                try {
                    val url = "http://${ip}${availableIp!![i]}:5000/ping"
                    val request = Request.Builder().url(url).get().build()
                    val response = client.newCall(request).execute()
                    response.close()
                    if (response.isSuccessful) {
                        // The first host to answer /ping with a 2xx status wins, so the
                        // lowest-numbered responding host is chosen. Its address and base URL are
                        // saved for later calls.
                        sp.addString("pi_ip_address", "${ip}${availableIp!![i]}")
                        isPiFound = true
                        sp.addString("PI_URL", "http://${ip}${availableIp!![i]}:5000")
                        break

                    }
                } catch (e: Exception) {
                    // A host that fails /ping or times out is skipped and the next open host is
                    // tried.
                    continue
                }
            }
        }


        // This runs on the scan's background thread; getMachineId posts its work to the UI thread
        // itself.
        if (!isPiFound) {
            machineUnreachable("")
        }else getMachineId()
    }

    /**
     * Stops both timers so their callbacks cannot call connect or touch the screen after the view
     * is gone.
     */
    override fun onDestroyView() {
        if (connectTimer != null)
            connectTimer?.cancel()
        if (errorTimer != null)
            errorTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * This fragment has no view presenter of its own, and its progress hooks do nothing.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Accepts the reply only when it has an IMEI equal to the stored imei and a vendor_phone key;
     * anything else, including unparseable JSON, goes to machineUnreachable.
     */
    override fun updateMachineId(res: Any) {
        Timber.d("updateMachineId res: $res")
        try {
            val jsonObj = JSONObject(res.toString())
            if (jsonObj.has("IMEI") && jsonObj.getString("IMEI") == sp.getString("imei") && jsonObj.has("vendor_phone")) {
                val machineimei = jsonObj.getString("IMEI")
                val phone = jsonObj.getString("vendor_phone")
                sp.addString("vendor_phone", phone)

                val cameraIp = jsonObj.optString("camera_ip")
                if (cameraIp.length > 1) {
                    sp.addString("camera_ip", cameraIp)
                    sp.addString("camera_url", "http://${cameraIp}:8100")
                }
                // Reports the app version in the background; the matching result callbacks below
                // do nothing here.
                doAsync {
                    appCheckModel.setAppVersion(machineimei, AppUtility.getApplicationVersion(context!!).toString())
                }
                if (connectTimer != null) {
                    connectTimer?.cancel()
                }
                // The flag key is the app version plus "_check"; for version 12 it is "12_check".
                // Once updateCheckServer sets the flag, this version skips checkServer and loads
                // the tab configuration directly.
                if (sp.getBoolean(AppUtility.getApplicationVersion(context!!).toString() + "_check")) {
                    setupModel.getTabConfig(machineimei)
                } else {
                    setupModel.checkServer(machineimei)
                }
            } else {
                machineUnreachable("")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            machineUnreachable("")
        }
    }

    /**
     * Same error panel as machineUnreachable, but it shows the message exactly as given. The retry
     * handler leaves hideError to connect, which calls it in both of its branches.
     */
    override fun handleNetworkError(message: String?) {
        activity?.let {
            it.runOnUiThread(Runnable {
                Timber.d("func -> handleNetworkError")
                (activity as MainActivity).showError()
                activity?.let {
                    val errorText1 = it.findViewById(R.id.error_text1) as TextView?
                    errorText1?.text = message
                }
                activity?.let {
                    val errorText1 = it.findViewById(R.id.error_text1) as TextView?
                    errorText1?.visibility = View.VISIBLE
                }

                activity?.let {
                    val error_text = it.findViewById(R.id.error_text2) as TextView?
                    error_text?.text = ""
                }
                activity?.let {
                    val error_text = it.findViewById(R.id.error_text2) as TextView?
                    error_text?.visibility = View.VISIBLE
                }

                activity?.let {
                    val errorTimer = it.findViewById(R.id.error_timer) as TextView?
                    errorTimer?.visibility = View.INVISIBLE
                }
                activity?.let {
                    val error_tryagain = it.findViewById(R.id.error_tryagain) as Button?
                    error_tryagain?.visibility = View.VISIBLE
                }
                activity?.let {
                    val errorImg = it.findViewById(R.id.error_img) as ImageView?
                    errorImg?.background =
                        resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
                activity?.let {
                    val error_tryagain = it.findViewById(R.id.error_tryagain) as Button?
                    error_tryagain?.setOnClickListener {
                        if (connectTimer != null)
                            connectTimer?.cancel()
                        sp.addInt("reconnect_count", 6)
                        connect()
                    }
                }
                connectTimer?.start()

            })
        }
    }

    /**
     * An unparseable reply becomes an empty object, so optBoolean returns false and the
     * unreachable panel is shown. Only "success": true stores the per-version flag and goes on to
     * the tab configuration for the stored imei.
     */
    override fun updateCheckServer(res: String?) {

        activity!!.runOnUiThread {
            Timber.d("updateTabConfig -> " + res.toString())
            var res_obj: JSONObject
            try {
                res_obj = JSONObject(res)
            } catch (e: Exception) {
                res_obj = JSONObject()
            }
            if (res_obj.optBoolean("success")) {
                sp.addBoolean(AppUtility.getApplicationVersion(context!!).toString() + "_check",true)
                setupModel.getTabConfig(sp.getString("imei"))
            } else {
                machineUnreachable("")
            }
        }
    }

    /**
     * Reached when the server check fails; the panel shows "Internet is unavailable" on its second
     * line.
     */
    override fun handleCheckServer() {
        machineUnreachable("Internet is unavailable")
    }

    /**
     * Any non-empty JSON object is accepted and saved as tab_config, which onTick later passes to
     * rebootCheck. Then landing_page picks the next screen: "refill" or "product", and any other
     * value or a missing key leads to OtpPhoneFragment.
     */
    override fun updateTabConfig(res: String?) {
        activity!!.runOnUiThread(Runnable {
            Timber.d(
                "updateTabConfig -> " + res.toString()
            )


            var res_obj: JSONObject
            try {
                res_obj = JSONObject(res)
            } catch (e: Exception) {
                res_obj = JSONObject()
            }
            if (res_obj.keys().hasNext()) {
                res_obj.toString().let {
                    sp.addString("tab_config", it)
                }
                if (connectTimer != null)
                    connectTimer?.cancel()
                (activity as MainActivity).hideError()
                if (res_obj.optString("landing_page") == "refill") {
                    (activity as MainActivity).fragmentReplace(RefillPhoneFragment())
                } else if (res_obj.optString("landing_page") == "product") {
                    (activity as MainActivity).fragmentReplace(ProductListFragment())
                } else {
                    (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                }
            } else {
                machineUnreachable("")
            }
        })
    }

    /**
     * A failed tab-configuration request also shows "Internet is unavailable" and restarts the
     * retry timer.
     */
    override fun handleTabConfigError() {
        machineUnreachable("Internet is unavailable")
    }

    /**
     * This fragment does nothing with the remaining presenter callbacks.
     */
    override fun updateGetCameraIp(res: String?) {
    }

    override fun handleGetCameraIpError() {
    }

    override fun updateStatusCapture() {
    }

    override fun updateCameraPiVerCheck(res: String?) {
    }

    override fun handleCameraPiVerCheckError() {
    }

    override fun updateStopCam() {
    }

    override fun updateAppUpgrade(res: String?) {
    }

    override fun updatePiVerCheck(res: String?) {
    }

    override fun updateSetAppVersion(res: String?) {
    }

    override fun handleSetAppVersion(message: String) {
    }

    override fun handleAppUpgrade(message: String) {
    }

    override fun handlePiVerCheckError() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateGetImageUrlListResponse(res: String?) {
    }

    override fun handleGetImageUrlListError() {
    }
}
