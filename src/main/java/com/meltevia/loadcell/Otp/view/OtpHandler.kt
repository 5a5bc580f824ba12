package com.meltevia.loadcell.Otp.view

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.meltevia.loadcell.Otp.model.OtpModel
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Listeners and tasks of the OTP screen's resend button and voice-call (IVR) dialogs.
 */
class OtpHandler {

    /** The resend button while resending is not allowed: taps do nothing. */
    object DisableResendsListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /** The number is on DND, so no call can be made: Yes sends the OTP by SMS instead. */
    class UpdateIvrYesListener(private val fragment: OtpFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            OtpModel(fragment.requireContext(), fragment).sendMpinOtp(fragment.sp.getString("user_phone"), "otp")
            fragment.resendOtpTimer?.start()
        }
    }

    class UpdateIvrCancelListener(private val fragment: OtpFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            fragment.hideNavigation()
        }
    }

    /** The voice call is being placed: tells the user and holds the resend button meanwhile. */
    class UpdateIvrOtpTask(private val fragment: OtpFragment) : (AnkoAsyncContext<OtpFragment>) -> Unit {
        override fun invoke(context: AnkoAsyncContext<OtpFragment>) {
            fragment.activity?.runOnUiThread {
                Toast.makeText(fragment.context, "You will get a call with your OTP shortly", Toast.LENGTH_LONG).show()
                fragment.resendOtpTimer?.start()
            }
        }
    }

    class HandleIvrErrorOkListener(private val fragment: OtpFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            fragment.hideNavigation()
        }
    }
}
