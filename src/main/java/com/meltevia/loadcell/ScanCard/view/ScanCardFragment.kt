/*
 * Runs the gift-card payment screen as a polling loop driven by one main-thread Handler.
 * initVariables starts a 60 s countdown and the first card read. Each read that returns no card,
 * or fails, schedules readCard again 3 s later, and a read with a card number triggers one
 * eligibility check. A passing check cancels the countdown and opens PickProductFragment; a
 * failing one shows a message and leaves for PaymentList after 3 s. Every reply handler returns
 * early once the view is gone, and leave and onDestroyView clear pending callbacks.
 */
package com.meltevia.loadcell.ScanCard.view

import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.R
import com.meltevia.loadcell.ScanCard.model.ScanCardModel
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * Gift card payment: reads the card held on the reader (asking every 3 s), checks that it can pay
 * the order and opens the door. A card that cannot pay, Cancel or a minute without a card go back
 * to the payment list.
 */
class ScanCardFragment : BaseFragment(), ScanCardPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var scanCardModel: ScanCardModel
    internal var timeoutTimer: CountDownTimer? = null
    /**
     * Created on the thread that builds the fragment; the posted reads and the delayed leave run
     * there, and onDestroyView clears everything queued on it.
     */
    private val handler = Handler()
    /**
     * Kept as one instance so removeCallbacks in leave can find and drop the pending poll.
     */
    private val readCard = Runnable { scanCardModel.qwikcilverReadCard() }

    override fun setLayoutId(): Int = R.layout.fragment_scan_card

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        scanCardModel = ScanCardModel(view.context, this)
        sp.addString("PAGE", "SCAN_CARD")
        EventLogger.addEvent(context!!, Event.QWIKCILVER_PAGE_LOADED, HashMap())
        view.findViewById<Button>(R.id.scan_cancel).setOnClickListener {
            EventLogger.addEvent(context!!, Event.QWIKCILVER_CANCELLED, HashMap())
            leave()
        }
        timeoutTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds by integer division, e.g. 42500 ms left shows 42 sec.
                view.findViewById<TextView>(R.id.scan_timer).text = "Time left: " + millisUntilFinished / 1000 + " sec"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.QWIKCILVER_TIMEOUT, HashMap())
                leave()
            }
        }.start()
        scanCardModel.qwikcilverReadCard()
    }

    private fun leave() {
        // Stopping the timer and the poll first keeps a late onFinish or a queued read from firing
        // after the screen is replaced.
        timeoutTimer?.cancel()
        handler.removeCallbacks(readCard)
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    /** status true with the card_number of the card on the reader; otherwise asked again. */
    override fun updateQwikcilverCardRead(response: String) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // Unparseable text becomes an empty object, whose status reads false, so it falls into
            // the poll-again branch.
            val res = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
            if (res.optBoolean("status") && res.optString("card_number").isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.scan_msg).text = "Checking your card…"
                scanCardModel.qwikcilverEligibility(res.optString("card_number"))
            } else {
                // Neither a false status nor an empty card number ends the loop; only the 60 s
                // timeout, Cancel or an eligibility answer stops the polling.
                handler.postDelayed(readCard, 3000)
            }
        }
    }

    override fun handleQwikcilverCardReadError() {
        activity?.runOnUiThread { if (view != null) handler.postDelayed(readCard, 3000) }
    }

    /** status true: the card pays the order. */
    override fun updateQwikcilverEligibility(response: String) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            val res = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
            if (res.optBoolean("status")) {
                // The countdown is stopped so its onFinish cannot send the user back to the
                // payment list after the product screen opens.
                timeoutTimer?.cancel()
                (activity as MainActivity).fragmentReplace(PickProductFragment())
            } else {
                // A false status or an unparseable reply takes the same path as a network failure.
                handleQwikcilverEligibilityError()
            }
        }
    }

    override fun handleQwikcilverEligibilityError() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<TextView>(R.id.scan_msg).text = "This card cannot pay for your order"
            // Cancelled so the timeout cannot call leave a second time during the 3 s the message
            // stays up.
            timeoutTimer?.cancel()
            handler.postDelayed({ leave() }, 3000)
        }
    }

    override fun updateQwikcilverInitiate(res: String) {}

    override fun onDestroyView() {
        timeoutTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
