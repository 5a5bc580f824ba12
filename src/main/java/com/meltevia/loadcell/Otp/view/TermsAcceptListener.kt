/*
 * Dismisses the tapped terms dialog and does nothing else.
 */
package com.meltevia.loadcell.Otp.view

import android.content.DialogInterface

/**
 * Terms dialog onclick listener.
 */
internal object TermsAcceptListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
