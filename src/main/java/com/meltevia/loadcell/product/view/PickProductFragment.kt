/*
 * Runs the door-and-order screen. It asks the order model to process the order, then polls the
 * order status every 3 s, filling the screen with the server's header, status texts and product
 * list until a status of True moves the activity to ProposedItemBillingFragment. A separate door
 * cycle opens a door from doors, waits 8 s, and asks whether the door is closed. While the door
 * stays open it asks again every 3 s; after each confirmed close it opens the next door or ends on
 * the billing fragment. The fragment is the callback for all three models, so their update and
 * handle methods drive every step, sharing door_id, doorClosedCount, selectedDoor, the retry
 * counters and the timers that onDestroyView cancels.
 */
package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.DoorCloseModel
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class PickProductFragment : BaseFragment(), DoorOpenPresenter, DoorClosePresenter,OrderPresenter {

    /**
     * Preference store named Load_cell_data, created in initVariables; it holds the page marker
     * and the flags that decide whether the payment banner is shown.
     */
    lateinit var sp: SharedPreferenceHelper

    internal lateinit var doorOpenModel: DoorOpenModel
    internal lateinit var doorCloseModel: DoorCloseModel

    var TAG = "PickProductFragment"
    /**
     * Door currently being opened or closed; checkDoor sets it from doors, and every open or close
     * request, spoken message and door text uses it.
     */
    private var door_id: Int = 0
    internal var errorTimer: CountDownTimer? = null
    /**
     * Pending 3 s re-check started when the door is reported still open; doorClosePollTimer
     * replaces it, and a confirmed close or the error page cancels it.
     */
    internal var close_door_timer_loop: CountDownTimer? = null
    /**
     * Products to pick, rebuilt from each non-final order-status reply by getProductListFromJSON
     * and shown by setProductPickList; null until the first such reply.
     */
    internal var productList: ArrayList<ProductItem>? = null
    internal var countDownTimer: CountDownTimer? = null
    internal var close_door_timer: CountDownTimer? = null
    /**
     * 5 s countdown on the error page; when it ends, the activity moves to
     * ProposedItemBillingFragment.
     */
    internal var errorPageTimer: CountDownTimer? = null

    lateinit var speakerbox: Speakerbox
    /**
     * Main-looper handler that carries the 8 s close delay and the 2 s pause after a confirmed
     * close.
     */
    private val handler = Handler(Looper.getMainLooper())

    internal lateinit var tr: TableRow

    /**
     * Door numbers to open in order; initVariables adds only door 1, and doorClosedCount indexes
     * into this list.
     */
    private val doors = ArrayList<Int>()

    /**
     * 3 s countdown of the payment-successful banner, shown when neither the VIP flag nor the
     * access-code flag is set.
     */
    private var paymentSuccessTimer: CountDownTimer? = null

    /**
     * Replaced by a fresh instance on every setUpListAdapter call.
     */
    private var adapter: CommonRecyclerAdapter<ProductItem>? = null

    /**
     * Number of doors confirmed closed, or given up on through errorPageTimer; checkDoor uses it
     * as the index of the next door, and the close handler compares it with selectedDoor to decide
     * whether to finish.
     */
    var doorClosedCount = 0

    var openDoorcount = 0

    /**
     * How many doors this visit opens; initVariables sets it to doors.size, which is 1 with the
     * list built there.
     */
    var selectedDoor = 0

    var doorCloseAttempt =0


    lateinit var order_id :String

    internal lateinit var orderModel:OrderModel
    /**
     * The single pending 3 s status poll; orderStatusPoll cancels the old timer before starting a
     * new one so polls never stack.
     */
    internal var orderStatusTimer: CountDownTimer? = null

    /**
     * Open-door resends so far, reset to 0 on a True open reply. retry resends while the count is
     * 0..5, so the seventh failure in a row goes to the error page.
     */
    private var openDoorRetryCount = 0

    /**
     * Close-door retries so far, reset to 0 on a True close reply; it has the same 0..5 limit as
     * the open count.
     */
    private var closeDoorRetryCount = 0

    /**
     * Process-order resends so far; nothing in this class resets it, so the six resends are shared
     * by the fragment's whole life.
     */
    private var processOrderRetryCount = 0

    /**
     * Set by retry to the kind of request that failed last; handleNetworkError reads it and says
     * "open" when true and "close" when false, which is the default.
     */
    private var openDoorError = false

    /**
     * Besides returning the layout, builds the Speakerbox from the application context; every
     * speakerbox.play in this class relies on this having run.
     */
    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_pick_product
    }

    /**
     * No BaseViewPresenter is used; the fragment talks to its three models directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun handleInitTransactionError() {
        //no implementation
    }

    /**
     * An open-door failure from the model is handled like a non-True reply: retry(true) resends
     * the request, or shows the error page after six resends.
     */
    override fun handleOpenDoorError() {
        retry(true)
    }
    override fun handleCheckDoorError(s: String) {
        //no implementation

    }
    /**
     * Called by the models and by retry once retries run out. The message names the door by
     * door_id, and openDoorError picks the verb; for example, after seven failed opens of door 1
     * it shows "Unable to open door 1".
     */
    override fun handleNetworkError() {

        val msg: String
        msg = if (!openDoorError) {
            "Unable to close door " + door_id
        } else {
            "Unable to open door " + door_id
        }
        errorPageTimer(msg)
    }
    /**
     * A status-request failure just schedules the next 3 s poll, so status errors are retried
     * without limit.
     */
    override fun handleOrderStatusError() {
        orderStatusPoll()
    }
    /**
     * Process-order failures share the counted retry used for non-True process replies.
     */
    override fun handleProcessOrderError() {
        retryProcessOrder()
    }
    override fun handleCompleteOrderError() {
        //no implementation

    }

    override fun handleInvoiceOrderError() {

        //no implementation

    }

    /**
     * Shows the timed-out layout with msg and a 5 s countdown, then moves to
     * ProposedItemBillingFragment. runOnUiThread lets it be called from any thread. It counts the
     * current door as done in doorClosedCount and stops the countdown and close timers, so no
     * close request fires while the error page is up.
     */
    private fun errorPageTimer(msg: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                doorClosedCount += 1
                if (close_door_timer_loop != null) {
                    close_door_timer_loop!!.cancel()

                }
                if (close_door_timer != null) {
                    close_door_timer!!.cancel()

                }
                if (countDownTimer != null) {
                    countDownTimer!!.cancel()

                }
                view!!.findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE
                view!!.findViewById<Button>(R.id.door_tryagain).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.VISIBLE

                view!!.findViewById<TextView>(R.id.door_text1).text = msg
                if (errorPageTimer != null) {
                    errorPageTimer!!.cancel()

                }
                // Ticks each second; with 3 400 ms left, sec is "03" and the text reads "00: 03".
                errorPageTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                        val sec = String.format("%02d", millisUntilFinished / 1000)
                        view!!.findViewById<TextView>(R.id.door_timer).text = "00: $sec"
                    }

                    // Restores the toolbar and door layout and stops the close timers and the
                    // status poll so none fires after leaving. The fragment is replaced only while
                    // it is still attached, meaning activity is non-null.
                    override fun onFinish() {
                        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                        view!!.findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE

                        view!!.findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.VISIBLE
                        if (close_door_timer_loop != null) {
                            close_door_timer_loop!!.cancel()

                        }
                        if (close_door_timer != null) {
                            close_door_timer!!.cancel()

                        }
                        if (orderStatusTimer != null) {
                            orderStatusTimer!!.cancel()

                        }
                        if (activity != null) {
                            (activity!! as MainActivity).fragmentReplace(ProposedItemBillingFragment())
                            (activity!! as MainActivity).hideError()
                        }
                    }
                }.start()
            }
        })
    }

    /**
     * Sets up the toolbar and immersive mode, records PICK_PRODUCT as the current page, and builds
     * the three models with this fragment as their callback. It then starts order processing; the
     * models must exist before processOrder, because that method calls orderModel straight away.
     */
    override fun initVariables(view: View) {

        hideNavigation()
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility=View.GONE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door open"
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "PICK_PRODUCT")

        //models initialization

        doorOpenModel = DoorOpenModel(view.context, this)
        doorCloseModel = DoorCloseModel(view.context, this)

        orderModel = OrderModel(view.context,this)

        EventLogger.addEvent(context!!, Event.PICK_PRODUCT_PAGE_LOADED, hashMapOf());

        // With one entry, selectedDoor becomes 1, so the first confirmed close ends the door
        // cycle.
        doors.add(1)
        selectedDoor = doors.size

        // The door layout stays hidden until a branch below shows it: at once for VIP or
        // access-code entry, otherwise after the 3 s payment banner.
        this.view!!.findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE
        // The VIP flag is keyed by the current session_id, so a flag stored under another session
        // id does not match.
        if(sp.getBoolean(sp.getString("session_id") + "_vip_proceed")||sp.getBoolean("access_code_entry")){
            (activity!! as MainActivity).hideError()

            this.view!!.findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
            processOrder()

        }
        else {
            (activity!! as MainActivity).showError()

            // Each step checks activity and uses safe calls, so a view missing from the activity's
            // layout is skipped instead of thrown on.
            if (activity != null) {
                val errortext1 = activity!!.findViewById<TextView>(R.id.error_text1)
                errortext1?.visibility = View.VISIBLE
            }
            if (activity != null) {
                val errortext1 = activity!!.findViewById<TextView>(R.id.error_text1)
                errortext1?.text = resources.getString(R.string.payment_successful)
            }
            if (activity != null) {
                val errortext2 = activity!!.findViewById<TextView>(R.id.error_text2)
                errortext2?.visibility = View.INVISIBLE
            }
            if (activity != null) {
                val errortimer = activity!!.findViewById<TextView>(R.id.error_timer)
                errortimer?.visibility = View.VISIBLE
            }

            if (activity != null) {
                val errortryagain = activity!!.findViewById<Button>(R.id.error_tryagain)
                errortryagain?.visibility = View.INVISIBLE
            }
            if (activity != null) {
                val erroricon = activity!!.findViewById<ImageView>(R.id.error_img)
                erroricon?.background = this.resources.getDrawable(R.drawable.tick3, null)
            }
            // For example, with 2 600 ms left the banner reads "Resetting in 00: 02"; on finish
            // the banner is hidden and the door layout shown.
            paymentSuccessTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val sec = String.format("%02d", millisUntilFinished / 1000)
                    if (activity != null) {
                        val errortimer = activity!!.findViewById<TextView>(R.id.error_timer)
                        errortimer?.text = "Resetting in 00: $sec"
                    }
                }

                override fun onFinish() {

                    (activity!! as MainActivity).hideError()
                    this@PickProductFragment.view!!.findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
                }
            }.start()


            // processOrder is called right away, not in onFinish, so the order request runs while
            // the banner counts down.
            processOrder()

        }
    }

    /**
     * Sets the waiting texts and sends the process-order request with an empty argument; the reply
     * comes back in updateProcessOrderResponse or handleProcessOrderError.
     */
    private fun processOrder(){
        activity!!.runOnUiThread {
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Processing Order"
            view!!.findViewById<TextView>(R.id.door_tv).text = ""
            view!!.findViewById<TextView>(R.id.door_tv1).text = "Please wait your order under process"
            orderModel.sendProcessOrder("")
        }
    }

    /**
     * Waits 3 s, then sends a status request. The reply arrives in updateOrderStatusResponse,
     * which calls this method again unless the order is done, giving a 3 s polling loop.
     * Cancelling first keeps at most one orderStatusTimer pending.
     */
    private fun orderStatusPoll() {
        activity!!.runOnUiThread {
            if (orderStatusTimer != null) {
                orderStatusTimer!!.cancel()
            }
            orderStatusTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }
                override fun onFinish() {
                    orderModel.sendOrderStatusRequest()
                }
            }.start()
        }
    }

    /**
     * A reply that isn't JSON is treated as an empty object, whose status is "" and so counts as a
     * failure. A status of "True" in any case, such as "true", starts status polling; otherwise
     * retryProcessOrder resends after 5 s, counting toward its six-resend limit.
     */
    override fun updateProcessOrderResponse(response: String?) {
        Timber.d("api response - updateProcessOrderResponse - $response")
        var status :JSONObject
        try {
            status = JSONObject(response)
        }catch (e:Exception){
            status = JSONObject()
        }

        if (status.optString("status").equals("True",true)) {
            orderStatusPoll()
        }else activity?.runOnUiThread {
            object : CountDownTimer(5000,1000){
                override fun onTick(millisUntilFinished: Long) {

                }
                override fun onFinish() {
                    retryProcessOrder()
                }
            }.start()
        }
    }

    /**
     * A status of "True" in any case finishes: it speaks and replaces the fragment with
     * ProposedItemBillingFragment. Any other reply, including one that could not be parsed and
     * fell back to an empty object, is read for SectionMain, SectionStatus and SectionSKU. Their
     * Header, SubHeader and Note texts fill the screen, SectionSKU's skus become the pick list,
     * and polling continues.
     */
    override fun updateOrderStatusResponse(response: String?) {
        Timber.d("api response - updateOrderStatusResponse -$response")
        var status : JSONObject
        try {
            status = JSONObject(response)
        }catch (e:Exception){
            e.printStackTrace()
            status = JSONObject()
        }

        activity?.runOnUiThread {
            // The default "False" means a reply without a status field is treated as not done.
            if (status.optString("status", "False").equals("True",true)) {
                speakerbox.play("Transaction completed")
                (activity!! as MainActivity).fragmentReplace(ProposedItemBillingFragment())
                (activity!! as MainActivity).hideError()
            }else{
                try {
                    val sectionMain = status.getJSONObject("SectionMain")
                    val sectionStatus = status.getJSONObject("SectionStatus")
                    val sectionSKU = status.getJSONObject("SectionSKU")
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = sectionMain.optString("Header", "")
                    view!!.findViewById<TextView>(R.id.door_tv).text = sectionStatus.optString("Header", "")
                    view!!.findViewById<TextView>(R.id.door_tv1).text = sectionStatus.optString("SubHeader", "")
                    view!!.findViewById<TextView>(R.id.note).text = sectionStatus.optString("Note", "")
                    view!!.findViewById<TextView>(R.id.pick_product_tv).text = sectionSKU.optString("Header", "")
                    // SectionSKU is passed as a string because getProductListFromJSON re-parses
                    // its argument; for example, {"skus":[{"name":"A","qty":"2"}]} yields one item
                    // A with quantity 2.
                    getProductListFromJSON(sectionSKU.toString())
                    setProductPickList()
                    orderStatusPoll()
                }catch (e:Exception){
                    // If any section is missing, getJSONObject throws and the texts stay as they
                    // were; polling still continues, so the screen waits for a complete reply.
                    e.printStackTrace()
                    Timber.e(e.toString())
                    orderStatusPoll()
                }
            }
        }
    }

    override fun updateInvoiceOrder(response: String) {
        //no implementation
    }

    override fun updateCompleteOrder(response: String) {
        //no implementation
    }

    /**
     * The stored CountDownTimers (with the payment banner's) and the handler's posts
     * (timerToCloseDoor, updateDoorCloseResponse) are cancelled here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        paymentSuccessTimer?.cancel()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()

        }

        if (errorPageTimer != null) {
            errorPageTimer!!.cancel()

        }

        if (close_door_timer != null) {
            close_door_timer!!.cancel()

        }
        if (close_door_timer_loop != null) {
            close_door_timer_loop!!.cancel()

        }
        if (orderStatusTimer != null) {
            orderStatusTimer!!.cancel()

        }

    }

    /**
     * Opens the next door, or finishes when all doors are done. The test doorClosedCount <=
     * selectedDoor - 1 is the same as doorClosedCount < selectedDoor; with doors [1], a count of 0
     * opens door 1 and a count of 1 goes to billing. The reply arrives in updateDoorOpenResponse.
     */
    fun checkDoor() {

        if (doorClosedCount <= selectedDoor - 1) {
            door_id = doors[doorClosedCount]
            activity!!.runOnUiThread { view!!.findViewById<TextView>(R.id.door_tv).text = "Opening door $door_id" }
            doorOpenModel!!.sendDoorOpenRequest(door_id, "")

        } else {
            (activity!! as MainActivity).fragmentReplace(ProposedItemBillingFragment())
            (activity!! as MainActivity).hideError()

        }
    }

    /**
     * Asks for the close state again 3 s after a "not closed" reply. That reply returns to
     * updateDoorCloseResponse, which calls this method again while the door stays open, so the
     * check repeats every 3 s with no limit.
     */
    private fun doorClosePollTimer() {
        if (close_door_timer_loop != null) {
            close_door_timer_loop!!.cancel()

            close_door_timer_loop = null
        }
        close_door_timer_loop = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                doorCloseModel.sendDoorCloseRequest(door_id)
            }
        }.start()
    }

    /**
     * "True" in any case resets the open retry count, announces the door, hides the loader,
     * schedules the first close check 8 s later and shows the current product list. Any other
     * reply goes to retry(true).
     */
    override fun updateDoorOpenResponse(res: String) {
        Log.d("open response", res)
        if (res.equals("True", ignoreCase = true)) {
            openDoorRetryCount = 0

            speakerbox.play("Door " + door_id + " is open now")

            activity!!.runOnUiThread {
                try {

                    view!!.findViewById<TextView>(R.id.door_tv).text = "Door $door_id is open"
                    view!!.findViewById<LinearLayout>(R.id.pick_product_loader).visibility = View.GONE
                    timerToCloseDoor()
                    // Shows productList as last filled by an order-status reply.
                    setProductPickList()
                    Log.d("door is open", res)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            retry(true)
        }
    }

    /**
     * "True" marks the door closed: it counts the door, resets the per-door counters and stops the
     * re-check timers. After 2 s it either opens the next door or, once doorClosedCount reaches
     * selectedDoor, stops status polling and goes to billing. With doors [1], the first True close
     * makes the count 1, equal to selectedDoor, so it finishes. Any other reply shows "PLEASE
     * CLOSE DOOR n" and checks again in 3 s; an exception here becomes a counted close retry.
     */
    override fun updateDoorCloseResponse(res: String) {
        try {
            if (res.equals("True", ignoreCase = true)) {
                closeDoorRetryCount = 0
                Log.d("response", res)
                speakerbox.play("Door " + door_id + " is closed now")
                activity!!.runOnUiThread {
                    toggleDoorCloseImageText(false)
                    doorClosedCount += 1
                    openDoorcount = 0
                    doorCloseAttempt = 0
                    val loader = view!!.findViewById<LinearLayout>(R.id.pick_product_loader)
                    loader?.visibility = View.GONE
                    try {

                        val timerdoor = view!!.findViewById<TextView>(R.id.pick_product_timer_door)
                        timerdoor?.visibility = View.GONE
                        if (close_door_timer != null) {
                            close_door_timer!!.cancel()
                        }
                        if (close_door_timer_loop != null) {
                            close_door_timer_loop!!.cancel()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    handler.postDelayed({
                        Timber.d("Inside runnable method")
                        // doorClosedCount < selectedDoor means at least one door in doors has not
                        // been opened yet; the count is read when the post runs, not when it was
                        // scheduled.
                        if (doorClosedCount < selectedDoor) {
                            view!!.findViewById<TextView>(R.id.door_tv).text = "Please wait ..."
                            view!!.findViewById<TextView>(R.id.pick_product_timer_door).visibility = View.GONE
                            checkDoor()
                        } else {
                            Timber.d("Opening on finish")
                            if (orderStatusTimer != null) {
                                orderStatusTimer!!.cancel()

                            }
                            (activity as MainActivity).fragmentReplace(ProposedItemBillingFragment())
                            (activity as MainActivity).hideError()
                        }
                    }, 2000)
                }

            } else {
                activity!!.runOnUiThread {
                    toggleDoorCloseImageText(true)

                    doorClosePollTimer()
                }
                speakerbox.play(" Please close door $door_id")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            retry(false)
        }
    }

    /**
     * close_door_timer is cleared, and the delay below is a post on the fragment's handler. The
     * first close check runs 8 s after the door opens.
     */
    private fun timerToCloseDoor() {
        if (close_door_timer != null) {
            close_door_timer!!.cancel()

            close_door_timer = null
        }

        handler.postDelayed({
            // Hides the timer text before the first close request; the reply goes to
            // updateDoorCloseResponse.
            view!!.findViewById<TextView>(R.id.pick_product_timer_door)?.visibility = View.GONE
            doorCloseModel.sendDoorCloseRequest(door_id)
        }, 8000)
    }

    /**
     * true shows the close prompt and false the closed state, both naming door_id; any exception
     * while setting the text is caught and printed.
     */
    fun toggleDoorCloseImageText(status: Boolean = true) {
        try {
            if (status) {
                view!!.findViewById<TextView>(R.id.door_tv).text = "PLEASE CLOSE DOOR $door_id"
            } else {
                view!!.findViewById<TextView>(R.id.door_tv).text = "Door $door_id is closed"
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun updateCheckDoorResponse(checkDoorResponse: String?) {
        //no implementation

    }

    override fun updateInitTransactionResponse(initTransactionResponse: String?) {
        //no implementation

    }

    override fun showProgress(cancelable: Boolean) {
        //no implementation

    }

    override fun removeProgress() {
        //no implementation

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        //no implementation

    }

    /**
     * Builds a new adapter on each call and fills it with productList, so each status reply
     * replaces the shown list instead of appending to it. productList must already be set when
     * this runs.
     */
    private fun setProductPickList() {
        setUpListAdapter()
        if (adapter != null) {
            adapter!!.addAll(productList!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Each row binds the name and quantity text views of item_list_product_door_page; filling the
     * rows is left to ProductPopulationListener.
     */
    private fun setUpListAdapter() {
        val layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.pick_product_list).layoutManager = layoutManager

        adapter = CommonRecyclerAdapter(context, ArrayList<ProductItem>())
        val textviews = intArrayOf(R.id.list_product_name, R.id.list_product_quantity)
        adapter!!.setLayoutTextViews(R.layout.item_list_product_door_page, textviews)
        adapter!!.setPopulationListener(ProductPopulationListener())
        view!!.findViewById<RecyclerView>(R.id.pick_product_list).adapter = adapter

    }

    /**
     * Returns BaseFragment's view unchanged.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)


        return v
    }

    /**
     * Reads proposed_item_list from preferences and keeps only the skus whose door_id matches the
     * current door_id, taking each item's name and qty. A parse error ends the loop and is logged,
     * leaving the items added so far.
     */
    private fun getProductList() {
        val  proposed_item_list :String? = sp.getString("proposed_item_list")
        val productListJSON = JSONObject(proposed_item_list)

        try {
            val skus = productListJSON.getJSONArray("skus")
            productList = ArrayList()
            var i = 0
            val length = skus.length()
            while (i >= 0 && i <= length) {
                val obj = skus.getJSONObject(i)
                val item = ProductItem()
                // door_id is compared through toString and parseInt, so both 1 and "1" in the JSON
                // match door 1.
                if (Integer.parseInt(obj.get("door_id").toString()) == door_id) {
                    item.name = obj.get("name").toString()
                    item.quantity = Integer.parseInt(obj.get("qty").toString())
                    productList!!.add(item)
                }
                i++
            }
        } catch (e: Exception) {
            Log.d(TAG, "parsing error in product list")
        }

    }

    /**
     * Replaces productList with every sku's name and qty. If "skus" is missing, getJSONArray
     * throws before the assignment, so the old list stays; a bad qty stops parsing and leaves the
     * partial new list. An argument that isn't JSON throws before the try, into the caller's
     * catch.
     */
    private fun getProductListFromJSON(proposed_item_list: String) {
        val productListJSON = JSONObject(proposed_item_list)
        try {
            val skus = productListJSON.getJSONArray("skus")
            productList = ArrayList()
            var i = 0
            val length = skus.length()
            while (i < length) {
                val obj = skus.getJSONObject(i)
                val item = ProductItem()
                item.name = obj.get("name").toString()
                item.quantity = Integer.parseInt(obj.get("qty").toString())
                productList!!.add(item)
                i++
            }
        } catch (e: Exception) {
            Log.d(TAG, "getProductListFromJSON: parsing error in product list: $e")
        }

    }

    /**
     * Puts the activity in sticky immersive mode: the status and navigation bars are hidden, the
     * layout is stable and drawn under them, and the bars reappear briefly on a swipe. Each level
     * is null-checked, so it does nothing when detached.
     */
    fun hideNavigation() {

        if (activity != null) {
            if (activity!!.window != null) {
                if (activity!!.window!!.decorView != null) {
                    val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    activity!!.window!!.decorView.systemUiVisibility = flags
                }
            }
        }
    }

    /**
     * Handles a failed open (true) or a failed close (false). openDoorError is set first so
     * handleNetworkError names the right action. Opens are resent at once, while closes go through
     * timerToCloseDoor, so the next close check waits 8 s. Each kind resends while its count is
     * 0..5, so the seventh failure in a row shows the error page; any exception here goes straight
     * to it.
     */
    private fun retry(isOpenDoorReq: Boolean) {
        activity!!.runOnUiThread {
            try {
                openDoorError = isOpenDoorReq
                if (isOpenDoorReq) {
                    if (openDoorRetryCount <= 5) {
                        openDoorRetryCount++
                        speakerbox.play("please wait")
                        doorOpenModel.sendDoorOpenRequest(door_id,"")
                    } else {
                        handleNetworkError()
                    }
                } else {
                    if (closeDoorRetryCount <= 5) {
                        closeDoorRetryCount++
                        speakerbox.play("please wait")
                        timerToCloseDoor()
                    } else {

                        handleNetworkError()
                    }
                }
            } catch (e: Exception) {
                handleNetworkError()
            }
        }
    }

    /**
     * Resends the process-order request while processOrderRetryCount is 0..5, which allows up to
     * six resends, then shows "Error Processing Order" for 5 s before moving to billing.
     */
    private fun retryProcessOrder() {
        activity!!.runOnUiThread {
            try {
                if(processOrderRetryCount<=5){
                    processOrderRetryCount ++
                    speakerbox.play("please wait")
                    orderModel.sendProcessOrder("")
                }else{
                    errorPageTimer("Error Processing Order")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.d("retryProcessOrder - $e")
                errorPageTimer("Error Processing Order")
            }
        }
    }

}
