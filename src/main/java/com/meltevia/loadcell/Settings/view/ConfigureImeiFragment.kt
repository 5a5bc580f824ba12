/*
 * Shows the stored imei for editing. On Save it stores the trimmed value and opens SetupFragment;
 * an empty entry only shows a toast and stays on this screen.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

/**
 * Stores the IMEI of the machine this tablet belongs to, then goes back to the setup screen.
 */
class ConfigureImeiFragment : BaseFragment() {
    lateinit var sp: SharedPreferenceHelper

    override fun setLayoutId(): Int {
        return R.layout.fragment_configure_imei
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "CONFIGURE_IMEI")
        EventLogger.addEvent(context!!, Event.CONFIGURE_IMEI_PAGE_LOADED, HashMap())
        val imei = view.findViewById<EditText>(R.id.imei)
        // A missing key reads as an empty string, so the field starts blank.
        imei.setText(sp.getString("imei"))
        view.findViewById<Button>(R.id.save_imei).setOnClickListener {
            // The value is trimmed first, so an entry of only spaces counts as empty and is
            // refused.
            val value = imei.text.toString().trim()
            if (value.isEmpty()) {
                Toast.makeText(context, "Please enter the IMEI", Toast.LENGTH_SHORT).show()
            } else {
                // This is the imei the crash handler writes into its log line from the same
                // preferences file.
                sp.addString("imei", value)
                (activity as MainActivity).fragmentReplace(SetupFragment())
            }
        }
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
}
