// Stand-in for the fancy-dialog library (not served by a registry here): a dialog button's action.
package com.shashank.sony.fancydialoglib

fun interface FancyAlertDialogListener {
    fun OnClick()
}
