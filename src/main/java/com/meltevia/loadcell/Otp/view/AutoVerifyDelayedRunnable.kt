package com.meltevia.loadcell.Otp.view

/** The auto-verify pause is over: the user counts as verified. */
class AutoVerifyDelayedRunnable(private val fragment: OtpFragment) : Runnable {
    override fun run() {
        fragment.otpTrue()
    }
}
