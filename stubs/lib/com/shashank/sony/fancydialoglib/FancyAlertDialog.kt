// Stand-in for the fancy-dialog library (not served by a registry here): builds and shows a real
// alert dialog with the given title, message, icon, button texts, colours and actions.
package com.shashank.sony.fancydialoglib

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class FancyAlertDialog {

    class Builder(private val activity: Activity?) {
        private var title: String? = null
        private var message: String? = null
        private var positiveText = "Ok"
        private var negativeText: String? = null
        private var positiveColor: Int? = null
        private var negativeColor: Int? = null
        private var backgroundColor: Int? = null
        private var icon = 0
        private var cancellable = true
        private var positive: FancyAlertDialogListener? = null
        private var negative: FancyAlertDialogListener? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }
        fun setPositiveBtnText(text: String) = apply { positiveText = text }
        fun setNegativeBtnText(text: String) = apply { negativeText = text }
        fun setPositiveBtnBackground(color: Int) = apply { positiveColor = color }
        fun setNegativeBtnBackground(color: Int) = apply { negativeColor = color }
        /**
         * The colour is stored but build never applies it, so the dialog keeps its default
         * background, unlike the library, which colours the dialog with it.
         */
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        /**
         * The animation argument is ignored and the dialog shows without one, unlike the library,
         * which animates the dialog with it.
         */
        fun setAnimation(animation: Animation) = this
        fun isCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }
        fun setIcon(icon: Int, visibility: Icon) = apply { this.icon = if (visibility == Icon.Visible) icon else 0 }
        fun OnPositiveClicked(listener: FancyAlertDialogListener) = apply { positive = listener }
        fun OnNegativeClicked(listener: FancyAlertDialogListener) = apply { negative = listener }

        /** Shows the dialog. */
        fun build(): FancyAlertDialog {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(positiveText) { _, _ -> positive?.OnClick() }
            if (icon != 0) builder.setIcon(icon)
            if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> negative?.OnClick() }
            val dialog = builder.show()
            positiveColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(it) }
            negativeColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setBackgroundColor(it) }
            return FancyAlertDialog()
        }
    }
}
