/*
 * Callbacks for the bill screen: the sale reply, the payment debit reply, and network and payment
 * errors.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface ItemBillingPresenter : BaseViewPresenter {

    fun updateGetSale(res: String)

    fun updatePaymentDebit(res: String)

    fun handleNetworkError(error: String?)

    fun handlePaymentError(error: String?)
}
