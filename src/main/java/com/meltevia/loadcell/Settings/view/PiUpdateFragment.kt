/*
 * Shows an update notice and a 120 s countdown, then replaces itself with SetupFragment. The
 * notice takes its first line from the stored which_upgrade and appends the stored PI_update_msg.
 * The activity's toolbar is hidden while it is shown.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

/**
 * Shown while the machine (which_upgrade "pi_api_update") or its camera box ("camera_pi_update",
 * "pi_ssh_update") updates itself; after 2 minutes the app connects to the machine again.
 */
class PiUpdateFragment : BaseFragment() {
    lateinit var sp: SharedPreferenceHelper
    internal var updateTimer: CountDownTimer? = null

    override fun setLayoutId(): Int = R.layout.fragment_pi_update

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "PI_UPDATE")
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE
        // Only pi_api_update gives the machine message; any other value, including a missing key,
        // gives the camera message.
        val what = when (sp.getString("which_upgrade")) {
            "pi_api_update" -> "The machine is being updated."
            else -> "The camera is being updated."
        }
        view.findViewById<TextView>(R.id.pi_update_msg).text = what + "\n" + sp.getString("PI_update_msg")
        updateTimer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds by integer division, e.g. 61800 ms left shows Back in 61
                // sec.
                view.findViewById<TextView>(R.id.pi_update_timer).text = "Back in " + millisUntilFinished / 1000 + " sec"
            }

            override fun onFinish() {
                (activity as MainActivity).fragmentReplace(SetupFragment())
            }
        }.start()
    }

    override fun onDestroyView() {
        // Cancelled so onFinish cannot call fragmentReplace after the view is gone.
        updateTimer?.cancel()
        super.onDestroyView()
    }
}
