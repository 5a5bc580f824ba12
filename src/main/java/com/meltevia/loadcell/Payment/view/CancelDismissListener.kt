package com.meltevia.loadcell.Payment.view

import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

/** "Cancel" in the cancel-payment dialog: the dialog closes and the Ola page stays. */
class CancelDismissListener(val outer: BackClickListener) : FancyAlertDialogListener {
    override fun OnClick() {}
}
