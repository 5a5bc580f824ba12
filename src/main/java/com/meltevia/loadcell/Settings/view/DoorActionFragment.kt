/*
 * Lets the user enable or disable a door numbered 1 to 4. Each button's click listener runs a
 * runnable that validates the number field, stores it in door_id and calls enableDoor or
 * disableDoor. Those methods show a Yes/No dialog, and Yes sends the request through
 * DoorActionModel. The update and error callbacks write the outcome into the door_tv status text
 * on the UI thread. door_id is shared by the runnables, dialogs and callbacks, and alertCreate
 * keeps the latest dialog so it can be dismissed when the view is destroyed.
 */
package com.meltevia.loadcell.Settings.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Door.model.DoorActionModel
import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class DoorActionFragment : BaseFragment(), DoorActionPresenter {

    /**
     * Written by the click runnables before their range check. It is read by the dialog Yes
     * buttons and by every status message that names a door.
     */
    internal var door_id = 0
    /**
     * Assigned in initVariables before the button listeners are attached, so a click always finds
     * it set.
     */
    private lateinit var doorModel: DoorActionModel
    lateinit var imm: InputMethodManager
    internal var errorTimer: CountDownTimer? = null
    /**
     * Holds the most recent confirmation dialog so onDestroyView can close it if it is still open.
     */
    private var alertCreate: AlertDialog? = null


    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_setting_door_action
    }

    override fun initVariables(view: View) {
        hideNavigation()
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door Enable/Disable"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE

        // Focuses the door field and shows the keyboard so the user can type at once. The back
        // button hides the keyboard again before swapping to MachineSettings.
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            (activity!! as MainActivity).fragmentReplace(MachineSettings())
        }
        doorModel = DoorActionModel(view.context, this)

        // Both listeners are given this fragment so the runnables can read its field and call
        // enableDoor or disableDoor.
        requireView().findViewById<CircularProgressButton>(R.id.enable)
            .setOnClickListener(EnableClickListener(this@DoorActionFragment))
        requireView().findViewById<CircularProgressButton>(R.id.disable)
            .setOnClickListener(DisableClickListener(this@DoorActionFragment))
    }

    override fun onResume() {
        super.onResume()
        // Repeats the focus and keyboard request on every resume, fetching the input service again
        // from the current activity.
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    internal inner class EnableClickListener(internal val fragment: DoorActionFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // run() is called directly rather than posted, so validation finishes inside the click
            // callback.
            EnableClickRunnable(this).run()


        }
    }

    internal inner class DisableClickListener(internal val fragment: DoorActionFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            DisableClickRunnable(this).run()


        }
    }

    internal fun enableDoor(door: Int) {
        // Builds the dialog on the UI thread. It is not cancelable, so only Yes or No closes it.
        activity!!.runOnUiThread {
            val alert: AlertDialog.Builder = AlertDialog.Builder(context)
            alert.setTitle("Are you sure you want to Enable door $door")
            alert.setCancelable(false)

            // Yes sends door_id rather than the door parameter. When a runnable builds this
            // dialog, both hold the same value.
            alert.setPositiveButton(
                "Yes",
                DialogInterface.OnClickListener { dialog, whichButton ->
                    doorModel.sendDoorEnable(door_id)
                })

            alert.setNegativeButton("No", EnableNoListener)

            // Replaces any earlier reference, so only the latest dialog is tracked for dismissal.
            alertCreate = alert.create()
            alertCreate?.show()
        }
    }

    internal fun disableDoor(door: Int) {
        activity!!.runOnUiThread {
            val alert: AlertDialog.Builder = AlertDialog.Builder(context)
            alert.setTitle("Are you sure you want to Disable door $door")
            alert.setCancelable(false)
            alert.setPositiveButton(
                "Yes",
                DialogInterface.OnClickListener { dialog, whichButton ->
                    doorModel.sendDoorDisable(door_id)
                })

            alert.setNegativeButton("No", DisableNoListener)

            alertCreate = alert.create()
            alertCreate?.show()
        }
    }

    /**
     * The No buttons add no behaviour, because AlertDialog already dismisses itself when a button
     * is pressed.
     */
    internal object EnableNoListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {}
    }

    internal object DisableNoListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {}
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {}

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    private fun hideNavigation() {
        val decorView = activity!!.window.decorView
        // Uses immersive sticky mode. The status and navigation bars are hidden and reappear
        // briefly on a swipe, and the stable full-screen layout flags keep content from shifting
        // when they show.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // A dialog still showing when the view goes away is dismissed, so it does not outlive
            // the fragment's window.
            if (alertCreate!!.isShowing) {
                alertCreate?.dismiss()
            }
        } catch (e: Exception) {
            // no dialog has been created yet
        }
    }

    override fun updateDoorDisable(response: String) {
        // activity?. and view?. turn the update into a no-op once the fragment is detached or its
        // view is gone.
        activity?.runOnUiThread {
            try {
                // Expects a "success" boolean and shows the server's "message" when it is false.
                // Malformed JSON or a missing key throws, and the generic error text is shown
                // instead.
                val res = JSONObject(response)
                Log.d("DoorActionFragment","response : " + res.toString())
                if(res.getBoolean("success")) {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Door " + door_id + " is disabled"
                }
                else {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = res.getString("message")
                }
            } catch (e: Exception) {
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door " + door_id
            }

        }
    }

    override fun updateDoorEnable(response: String) {
        activity?.runOnUiThread {
            try {
                val res = JSONObject(response)
                Log.d("DoorActionFragment","response : " + res.toString())
                // For example, {"success":true} with door_id 3 shows "Door 3 is Enabled", while
                // {"success":false,"message":"busy"} shows "busy".
                if(res.getBoolean("success")) {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Door " + door_id + " is Enabled"
                }
                else {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = res.getString("message")
                }
            } catch (e: Exception) {
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door " + door_id
            }
        }
    }

    /**
     * The error texts also use door_id, so they name the door from the last accepted input.
     */
    override fun handleDoorEnableError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door " + door_id
        }
    }

    override fun handleDoorDisableError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door " + door_id
        }
    }

    /**
     * Unlike the other error callbacks, this message does not name a door.
     */
    override fun handleNetworkError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error connecting to network"
        }
    }

}
