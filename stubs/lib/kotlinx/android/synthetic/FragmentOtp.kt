// Stand-in for Kotlin Android Extensions' synthetic view properties of fragment_otp (see
// Synthetic.kt).
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_otp.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.R

/**
 * Non-null getters: an id the view lacks throws here, where the plugin's properties give null.
 */
val View.submitRefill: Button get() = findViewById(R.id.submitRefill)
val View.timer: TextView get() = findViewById(R.id.timer)
val View.resendOtp: Button get() = findViewById(R.id.resendOtp)
val View.otp: EditText get() = findViewById(R.id.otp)
val View.otp_loader: LinearLayout get() = findViewById(R.id.otp_loader)
val View.pin_layout: RelativeLayout get() = findViewById(R.id.pin_layout)
val View.pin_msg: TextView get() = findViewById(R.id.pin_msg)
val View.auto_verify_tv: TextView get() = findViewById(R.id.auto_verify_tv)
val View.otp_progress: ProgressBar get() = findViewById(R.id.otp_progress)
