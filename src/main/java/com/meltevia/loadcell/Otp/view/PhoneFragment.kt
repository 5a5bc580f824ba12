/*
 * Collects a mobile number on a screen with a grid of payment icons, and moves on to the payment
 * list once the number is accepted. initVariables sets up the toolbar, grid, keyboard, input field
 * and a 30-second countdown; every edit to the field restarts that countdown, and when it runs out
 * the field is cleared and the product list is shown. Submitting a 10-character entry hands it to
 * PhoneModel, which was given this fragment as its PhonePresenter. updateUserPhone handles the
 * response text: on success it saves the number and runs the eligibility calls on MainActivity;
 * otherwise it shows a toast.
 */
package com.meltevia.loadcell.Otp.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.PhoneModel
import com.meltevia.loadcell.Otp.presenter.PhonePresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class PhoneFragment : BaseFragment(), PhonePresenter {
    private var TAG = this::class.java.simpleName
    /**
     * Drawables shown by the grid, in this order; the adapter's item count is this array's size.
     */
    var imageIDs = arrayOf<Int>(
            R.drawable.icon_paytm,
            R.drawable.ic_gpay,
            R.drawable.phone_pe_715_x_715,
            R.drawable.ic_sodexo,
            R.drawable.icon_bhim,
            R.drawable.whatsapp,
            R.drawable.credit_card,
            R.drawable.ic_truecaller_logo,
            R.drawable.unnamed,
            R.drawable.lazypay_icon
    )
    /**
     * Set by onMobileValid, saved to preferences after a successful response and emptied by reset.
     */
    internal lateinit var phone: String
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    /**
     * Stays null until initVariables creates it, so the text watcher's safe calls do nothing while
     * the saved number is prefilled.
     */
    private var countDownTimer: CountDownTimer?=null

    private lateinit var phoneModel: PhoneModel

    override fun setLayoutId(): Int {
        return R.layout.fragment_userphone
    }

    /**
     * Looks up widgets through getView()!!, so it must run only once the fragment's view exists.
     */
    override fun initVariables(view: View) {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = ""
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            activity!!.runOnUiThread {
                EventLogger.addEvent(context!!, Event.SET_USER_PHONE_BACK_PRESSED, HashMap<String, String>())
                // The timer is cancelled before leaving for the cart, so its onFinish cannot later
                // replace that screen with the product list.
                countDownTimer!!.cancel()
                (activity as MainActivity).fragmentReplace(CartFragment())
            }
        }
        val gridView = getView()!!.findViewById<GridView>(R.id.payments_grid)
        gridView.adapter = ImageAdapterGridView(context!!)
        // The same preference file supplies total_bill_amount to checkEligibility and keeps
        // user_phone between visits.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.USER_PHONE_PAGE_LOADED, HashMap<String, String>())
        phoneModel = PhoneModel(view.context, this)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        // The number variation gives a numeric keypad; the single-line transformation set two
        // lines down replaces the password masking, so the digits stay visible.
        getView()!!.findViewById<EditText>(R.id.phoneNo).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        getView()!!.findViewById<EditText>(R.id.phoneNo).hint = "Enter your mobile number"
        getView()!!.findViewById<EditText>(R.id.phoneNo).setTransformationMethod(SingleLineTransformationMethod())
        getView()!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
        getView()!!.findViewById<EditText>(R.id.phoneNo).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Any edit resets the tint to gray, which clears the red error set by
                // onMobileValid.
                getView()!!.findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Cancel followed by start restarts the full 30 s countdown, so the screen times out
            // only after 30 s without edits.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                countDownTimer?.cancel()
                countDownTimer?.start()
            }


        })
        // Returning true consumes Done and submits nothing. Submission happens only through the
        // button's listener below.
        getView()!!.findViewById<EditText>(R.id.phoneNo).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                return@OnEditorActionListener true
            }
            false
        })
        // A stored value of "Unknown" is treated like an empty one and is not prefilled.
        if (sp.getString("user_phone").isNotEmpty() && sp.getString("user_phone") != "Unknown")
            getView()!!.findViewById<EditText>(R.id.phoneNo).setText(sp.getString("user_phone"))
        // Created only after the prefill above, so that setText finds the timer still null and
        // does not start it early. The 30000 ms countdown ticks every 1000 ms, but only onFinish
        // does anything: it clears the field and returns to the product list.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            // reset clears the field, and that edit reaches onTextChanged and restarts the
            // countdown; onDestroyView cancels it once the fragment is replaced.
            override fun onFinish() {
                Log.d("countDownTimer", "Reset transaction")
                reset()
                EventLogger.addEvent(context!!, Event.SET_USER_PHONE_TIMEOUT, HashMap<String, String>())
                (activity as MainActivity).fragmentReplace(ProductListFragment())
            }
        }.start()
        getView()!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener {
            onMobileValid()
        }
    }

    /**
     * Only the length is checked: any 10-character entry is sent, while a 9- or 11-character one
     * just turns the underline red and sends nothing.
     */
    private fun onMobileValid(){

        view!!.findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
        phone = view!!.findViewById<EditText>(R.id.phoneNo).text.toString()
        if(phone.length == 10){
            // The response is expected back through updateUserPhone, since this fragment was
            // passed to PhoneModel as its presenter.
            phoneModel.setUserPhone(phone)
        } else {
            view!!.findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.RED)
        }
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null

    }

    /**
     * If the text is not valid JSON, res stays null and the failure toast is shown. A response
     * without a status key makes getString throw the declared JSONException, and any status other
     * than "true" in any letter case, such as "false", counts as failure.
     */
    @Throws(JSONException::class)
    override fun updateUserPhone(response: String?) {
        Log.d("***** updateUserPhone", "response:" + response)
        var res: JSONObject? = null
        try {
            res = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (res != null && res.getString("status").equals("true", ignoreCase = true)) {
            // The screen may have been left (back, timeout) before the answer came.
            if (view == null) return
            // The keyboard is hidden and the countdown stopped before leaving, so a timeout cannot
            // replace the payment list that follows.
            imm.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.phoneNo).windowToken, 0)
            countDownTimer?.cancel()
            // Saved so that the next visit prefills the field (see initVariables).
            sp.addString("user_phone", phone)
            checkEligibility()
        } else activity?.runOnUiThread {
            Toast.makeText(context, "Failed to update user phone!!!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun handleNetworkError() {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Display-only adapter: getItem returns null and every item id is 0, so the grid shows the
     * icons and nothing reads their items back.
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

        // create a new ImageView for each item referenced by the Adapter
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val mImageView: ImageView
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                mImageView = ImageView(mContext)
                mImageView.layoutParams = GridLayoutManager.LayoutParams(100, 100)
                mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                mImageView.setPadding(10, 10, 10, 10)
            } else {
                // A recycled view is reused as is, keeping the size, scale type and padding it was
                // given when it was created; only its image changes.
                mImageView = convertView  as ImageView
            }

            mImageView.setImageResource(imageIDs[position])

            return mImageView
        }

    }

    /**
     * Bill amount is read as a string and converted to a Double and back, so a stored "250" is
     * passed on as "250.0". The two eligibility checks and the initiate call on MainActivity run
     * before the fragment is replaced by PaymentList.
     */
    private fun checkEligibility() {
        val billAmount = sp.getString("total_bill_amount").toDouble()
        Log.d(TAG, "***** Checking eligibility for bill amount: $billAmount")

        /* Check mobile wallet Ola and LazyPay eligibility */
        (activity as MainActivity).checkOlaEligibility(billAmount.toString())
        (activity as MainActivity).checkLpEligibility(billAmount.toString())
        /* Initiate Qwikcilver */
        (activity as MainActivity).qwikcilverInitiate()
        (activity as MainActivity).fragmentReplace(PaymentList())

    }

    /**
     * Called from the timer's onFinish; it hides the keyboard and empties both the field and
     * phone, and resets the tint.
     */
    private fun reset() {
        imm.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.phoneNo).windowToken, 0)
        view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
        phone = ""
        view!!.findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
    }

    /**
     * Each keystroke and the clear done in reset can leave a countdown running, so it is cancelled
     * here, before super.onDestroyView, so that onFinish never runs against a view that is gone.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        super.onDestroyView()
    }
}
