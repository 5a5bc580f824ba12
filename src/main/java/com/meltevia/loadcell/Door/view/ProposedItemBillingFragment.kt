/*
 * The screen loads by storing PAGE as INVOICE, logging an event, building a 10 s countdown and
 * asking ItemBillingModel for the final order. The model answers through updateGetSale or
 * handleNetworkError. Both move their work onto the UI thread, fill the bill or a fallback
 * message, and only then start the countdown. When it ends, the countdown replaces this screen
 * with the landing fragment named in tab_config. onDestroyView cancels the countdown so that a
 * screen already left does not navigate.
 */
package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.product.view.ProductPopulationListener
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * The bill after the vend: the controller's sale (what was taken and the amount) is shown for
 * 10 s, then the landing page comes back.
 */
class ProposedItemBillingFragment : BaseFragment(), ItemBillingPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var itemBillingModel: ItemBillingModel
    /**
     * Created in initVariables but not started there, so the countdown begins only after a reply
     * or an error arrives.
     */
    internal var landingTimer: CountDownTimer? = null

    override fun setLayoutId(): Int = R.layout.fragment_bill

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        itemBillingModel = ItemBillingModel(view.context, this)
        sp.addString("PAGE", "INVOICE")
        EventLogger.addEvent(context!!, Event.INVOICE_PAGE_LOADED, hashMapOf())
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Bill"
        // 10000 ms with 1000 ms ticks. Integer division truncates the seconds shown: 9500 ms left
        // displays "Thank you! (9)".
        landingTimer = object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view.findViewById<TextView>(R.id.bill_timer).text = "Thank you! (" + millisUntilFinished / 1000 + ")"
            }

            override fun onFinish() = toLandingPage()
        }
        itemBillingModel.getFinalOrder()
    }

    private fun toLandingPage() {
        // tab_config holds JSON text. A missing or unparseable config gives "", which, like any
        // value other than refill or product, leads to OtpPhoneFragment.
        val landing = try { JSONObject(sp.getString("tab_config")).optString("landing_page") } catch (e: Exception) { "" }
        (activity as MainActivity).fragmentReplace(
            when (landing) {
                "refill" -> RefillPhoneFragment()
                "product" -> ProductListFragment()
                else -> OtpPhoneFragment()
            }
        )
    }

    /** status true with items [{name, qty}] and the amount charged as bill_amount. */
    override fun updateGetSale(res: String) {
        // A reply that is not JSON becomes an empty object, whose status reads as false, so the
        // fallback message is shown instead of throwing.
        val response = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
        // All view changes happen inside runOnUiThread, so this callback can arrive on any thread.
        activity?.runOnUiThread {
            if (response.optBoolean("status")) {
                EventLogger.addEvent(context!!, Event.INVOICE_GENERATED, hashMapOf())
                val items = ArrayList<ProductItem>()
                val array = response.optJSONArray("items")
                // A missing items array gives zero iterations, which produces an empty list and
                // "Nothing was taken".
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = ProductItem()
                    item.name = array!!.getJSONObject(i).optString("name")
                    item.quantity = array.getJSONObject(i).optInt("qty")
                    items.add(item)
                }
                // A new adapter is built for each reply. The row layout and view ids are set here,
                // and filling each row is left to ProductPopulationListener.
                val adapter = CommonRecyclerAdapter(context, items)
                adapter.setLayoutTextViews(R.layout.item_list_product_door_page, intArrayOf(R.id.list_product_name, R.id.list_product_quantity))
                adapter.setPopulationListener(ProductPopulationListener())
                val list = requireView().findViewById<RecyclerView>(R.id.bill_list)
                list.layoutManager = LinearLayoutManager(context)
                list.adapter = adapter
                // bill_amount is shown as text after the currency string: an amount of 120 reads
                // "Total " plus the R.string.Rs text plus "120".
                requireView().findViewById<TextView>(R.id.bill_total).text =
                    if (items.isEmpty()) "Nothing was taken" else "Total " + getString(R.string.Rs) + response.optString("bill_amount")
            } else {
                requireView().findViewById<TextView>(R.id.bill_total).text = "Your bill will be sent to you"
            }
            // The countdown starts only after the bill is filled, so the user gets the full 10 s
            // to read it.
            landingTimer?.start()
        }
    }

    /**
     * A network failure shows the same message as a false status and returns home on the same
     * countdown.
     */
    override fun handleNetworkError(error: String?) {
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.bill_total).text = "Your bill will be sent to you"
            landingTimer?.start()
        }
    }

    override fun updatePaymentDebit(res: String) {}
    override fun handlePaymentError(error: String?) {}

    override fun onDestroyView() {
        // Cancelling here stops onFinish from calling fragmentReplace after this view is gone.
        landingTimer?.cancel()
        super.onDestroyView()
    }

    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
