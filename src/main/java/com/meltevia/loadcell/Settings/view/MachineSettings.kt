/*
 * Drives a two-step refill through OrderModel. Start disables itself and sends a process-order
 * request of type refill; a reply with status true stores the refill's order_id, tells the agent
 * to fill the trays and swaps Start for Complete. Complete disables itself and calls
 * completeOrder, and status true shows a success message and returns to SetupFragment after 3 s.
 * Any false status, unparseable reply or error shows a message and re-enables the pressed button
 * so the step can be retried. Of the OrderPresenter callbacks, only the process-order and
 * complete-order ones act here.
 */
package com.meltevia.loadcell.Settings.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * The refill agent's page: the refill (the controller opens the doors, the agent fills the trays
 * and completes the refill) and door enable/disable. Back returns to setup.
 */
class MachineSettings : BaseFragment(), OrderPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var orderModel: OrderModel

    override fun setLayoutId(): Int = R.layout.fragment_machine_settings

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        orderModel = OrderModel(view.context, this)
        sp.addString("PAGE", "MACHINE_SETTINGS")
        EventLogger.addEvent(context!!, Event.MACHINE_SETTING_PAGE_LOADED, hashMapOf())
        // The toolbar and its back button belong to the activity, so they are looked up there
        // rather than in this fragment's view.
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Machine settings"
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).fragmentReplace(SetupFragment())
        }
        view.findViewById<Button>(R.id.refill_start).setOnClickListener {
            // Disabled until an answer arrives so a second tap cannot send a second refill
            // request; handleProcessOrderError enables it again.
            it.isEnabled = false
            message("Opening the doors…")
            EventLogger.addEvent(context!!, Event.START_REFILL_REQUEST, hashMapOf())
            orderModel.sendProcessOrder("refill")
        }
        view.findViewById<Button>(R.id.refill_complete).setOnClickListener {
            it.isEnabled = false
            EventLogger.addEvent(context!!, Event.COMPLETE_REFILL_REQUEST, hashMapOf())
            orderModel.completeOrder()
        }
        view.findViewById<Button>(R.id.door_action).setOnClickListener {
            (activity!! as MainActivity).fragmentReplace(DoorActionFragment())
        }
    }

    /**
     * Posts to the UI thread and does nothing once the view is gone, so callbacks can call it from
     * any thread or after the screen has been left.
     */
    private fun message(text: String) {
        activity?.runOnUiThread { view?.findViewById<TextView>(R.id.settings_msg)?.text = text }
    }

    /** status true with the refill's order_id: the doors are open for the agent. */
    override fun updateProcessOrderResponse(res: String?) {
        EventLogger.addEvent(context!!, Event.START_REFILL_RESPONSE, hashMapOf("RD" to res))
        // Parsed before switching threads; an unparseable reply becomes an empty object whose
        // status is false, so it goes to the error path.
        val response = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
        activity?.runOnUiThread {
            if (response.optBoolean("status")) {
                // Written under the same order_id key that the gift-card requests read, replacing
                // any value stored there.
                sp.addString("order_id", response.optString("order_id"))
                EventLogger.addEvent(context!!, Event.REFILL_SLOT_PAGE_LOADED, hashMapOf())
                message("The doors are open. Fill the trays, close the doors, then complete the refill.")
                // Complete only appears after the doors have been opened, so completeOrder cannot
                // be sent before a refill has started.
                requireView().findViewById<View>(R.id.refill_start).visibility = View.GONE
                requireView().findViewById<View>(R.id.refill_complete).visibility = View.VISIBLE
            } else {
                handleProcessOrderError()
            }
        }
    }

    /**
     * Reached both from a network failure and from a reply whose status is not true.
     */
    override fun handleProcessOrderError() {
        message("Unable to start the refill")
        activity?.runOnUiThread { view?.findViewById<View>(R.id.refill_start)?.isEnabled = true }
    }

    /** status true: the controller has weighed the new stock. */
    override fun updateCompleteOrder(response: String) {
        EventLogger.addEvent(context!!, Event.COMPLETE_REFILL_RESPONSE, hashMapOf("RD" to response))
        val res = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
        if (res.optBoolean("status")) {
            message("Refill completed")
            // Posted on the main looper with a 3 s delay so the success message can be read. The
            // as? cast does nothing if the fragment is no longer attached to MainActivity by then.
            Handler(context!!.mainLooper).postDelayed({
                (activity as? MainActivity)?.fragmentReplace(SetupFragment())
            }, 3000)
        } else {
            handleCompleteOrderError()
        }
    }

    override fun handleCompleteOrderError() {
        // Re-enabling Complete lets the agent retry after closing the doors, without starting a
        // new refill.
        message("Unable to complete the refill. Close every door and try again.")
        activity?.runOnUiThread { view?.findViewById<View>(R.id.refill_complete)?.isEnabled = true }
    }

    override fun updateInitTransactionResponse(res: String?) {}
    override fun handleInitTransactionError() {}
    override fun updateOrderStatusResponse(res: String?) {}
    override fun handleOrderStatusError() {}
    override fun updateInvoiceOrder(response: String) {}
    override fun handleInvoiceOrderError() {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
