/*
 * Runs the refill flow's phone-number step. It sets up the host activity's toolbar, shows only the
 * phone section of a shared layout, and pre-fills the last accepted number from
 * SharedPreferenceHelper. The user submits with the button or the keyboard's Done key, and a
 * 10-character entry moves on to RefillOtp. A 30-second CountDownTimer restarts on every text
 * change and clears the field when it runs out. onResume shows the keyboard, and onDestroyView
 * stops the timer and hides the keyboard.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

class RefillPhoneFragment :BaseFragment() {
    internal lateinit var phone:String
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    /**
     * Assigned near the end of initVariables, after the text watcher is attached. The prefill
     * setText runs before the watcher exists, so the watcher's !! dereferences only run on later
     * edits.
     */
    internal var countDownTimer: CountDownTimer?=null
    private var debugclicks: Int = 0
    private var startMillis: Long = 0

    override fun setLayoutId(): Int {
        return R.layout.fragment_phone
    }

    override fun initVariables(view: View) {
        hideNavigation()
        (activity as MainActivity).showBackBtn()
        requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        (activity as MainActivity).setToolbarSetting()
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).text=getString(R.string.refill_otp_fragment_heading)
        requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility= View.GONE
        requireActivity().findViewById<ImageView>(R.id.logo).visibility= View.GONE
        debugclicks = 0
        // Must be created here, before onMobileValid uses sp. PAGE is recorded as REFILL_PHONE and
        // refill_id is blanked on every entry to this page.
        sp= SharedPreferenceHelper("Load_cell_data",context)
        sp.addString("PAGE","REFILL_PHONE")
        sp.addString("refill_id","")
        // The layout holds several step sections, and only phone_view stays visible for this page.
        requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility=View.GONE
        requireView().findViewById<RelativeLayout>(R.id.login_view).visibility= View.GONE
        requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility= View.GONE
        requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility= View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility= View.GONE
        requireView().findViewById<RelativeLayout>(R.id.circular_steps).visibility= View.GONE
        requireView().findViewById<CheckBox>(R.id.tc_check).visibility=View.GONE
        requireView().findViewById<TextView>(R.id.tc_link).visibility=View.GONE
        // Logs the page load and then configures phoneNo. Its input type is numeric with the
        // password variation, but the SingleLineTransformationMethod set next replaces the
        // password masking, so the digits stay readable.
        EventLogger.addEvent(requireContext(), Event.REFILL_PHONE_PAGE_LOADED, hashMapOf())
        (requireView().findViewById<EditText>(R.id.phoneNo)).inputType= InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        (requireView().findViewById<EditText>(R.id.phoneNo)).transformationMethod= SingleLineTransformationMethod()
        (requireView().findViewById<EditText>(R.id.phoneNo)).setText(sp.getString("refill_agent_phone"))

        (requireView().findViewById<EditText>(R.id.phoneNo))
            .addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Cancelling and then starting again restarts the full 30 seconds on each change.
                // The field is cleared only after 30 seconds with no edits.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    countDownTimer!!.cancel()
                    countDownTimer!!.start()
                }

                // Returns the tint to gray after any edit, which removes the red error tint that
                // onMobileValid sets.
                override fun afterTextChanged(s: Editable?) {
                    (requireView().findViewById<EditText>(R.id.phoneNo)).backgroundTintList= ColorStateList.valueOf((Color.GRAY))
                }

            }
            )
        requireView().findViewById<EditText>(R.id.phoneNo)
            .setOnEditorActionListener(object: TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the Done action submits and is consumed. Other actions return false and
                    // keep their default handling.
                    return if(actionId == EditorInfo.IME_ACTION_DONE){
                        onMobileValid()
                        true
                    }else{
                        false
                    }

                }

            }
            )

        // Clears the input after 30 seconds without typing
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // reset clears the field and starts the timer again, so an idle field is emptied every
            // 30 seconds while the view exists.
            override fun onFinish() {
                reset()
            }
        }.start()

        (requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo))
            .setOnClickListener(object: View.OnClickListener{
                override fun onClick(it: View) {
                    onMobileValid()
                }

            }

            )
        // Back replaces this page with SetupFragment instead of popping the back stack.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            (requireActivity() as MainActivity).fragmentReplace(SetupFragment())
        }


    }

    /**
     * Length is the only check. For example, "98765" keeps the user here and turns the underline
     * red. Any 10-character entry is saved as refill_agent_phone, which pre-fills this page next
     * time, and then opens RefillOtp.
     */
    private fun onMobileValid() {
        (requireView().findViewById<EditText>(R.id.phoneNo)).backgroundTintList= ColorStateList.valueOf((Color.GRAY))
        phone = (requireView().findViewById<EditText>(R.id.phoneNo)).text.toString()
        if(phone.length==10){
            sp.addString("refill_agent_phone",phone)
            hideNavigation()
            (requireActivity() as MainActivity)
                .fragmentReplace(RefillOtp())
        }
        else{
            (requireView().findViewById<EditText>(R.id.phoneNo)).backgroundTintList= ColorStateList.valueOf((Color.RED))
        }
    }
    /**
     * This fragment has no presenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
    private fun hideNavigation(){
        // Immersive sticky mode hides the status and navigation bars. It is applied again before
        // navigating away.
        activity?.window?.decorView?.systemUiVisibility =(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

    }

    override fun onResume() {
        super.onResume()
        // imm is assigned only here and used in onDestroyView to hide the keyboard.
        imm =
            requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        // Focus has to be on the field before toggleSoftInput for the keyboard to attach to it.
        requireView().findViewById<EditText>(R.id.phoneNo).requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * Clearing the text also fires onTextChanged, which restarts the timer. The explicit start
     * afterwards restarts it once more.
     */
    private fun reset(){
        (requireView().findViewById<EditText>(R.id.phoneNo)).text.clear()
        phone=""
        (requireView().findViewById<EditText>(R.id.phoneNo)).backgroundTintList= ColorStateList.valueOf((Color.GRAY))
        countDownTimer!!.start()
    }

    override fun onDestroyView() {
        // The timer is cancelled first so a late onFinish cannot call reset, whose requireView
        // would throw once the view is gone. The keyboard is hidden while the view's window token
        // still exists.
        countDownTimer!!.cancel()
        imm.hideSoftInputFromWindow(requireView().windowToken,0)
        super.onDestroyView()
    }


}
