package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog

/** Closes the LazyPay terms dialog when it is left unanswered. */
class TermsTimer(val dialog: AlertDialog, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        if (dialog.isShowing) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    }
}
