/*
 * Screen-side calls a model can make: show or remove progress, and show an alert.
 */
package com.meltevia.nueecore.basePresenter

interface BaseViewPresenter {

    fun showProgress(isCancelable: Boolean)

    fun removeProgress()

    fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean)
}
