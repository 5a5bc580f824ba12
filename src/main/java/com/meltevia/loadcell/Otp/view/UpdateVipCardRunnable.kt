/*
 * When run, schedules the fragment's pollScanCard to run 5000 ms later on the current thread's
 * Handler.
 */
package com.meltevia.loadcell.Otp.view

import android.os.Handler

internal class UpdateVipCardRunnable(private val fragment: OtpPhoneFragment): Runnable{
    override fun run() {
        Handler().postDelayed({
            fragment.pollScanCard()
        }, 5000)
    }
}
