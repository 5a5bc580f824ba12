/*
 * Callbacks that OrderModel calls, with one pair per endpoint: the update methods get the raw
 * response body text, and the handle...Error methods take no arguments and are called on read or
 * transport failures.
 */
package com.meltevia.loadcell.order

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface OrderPresenter : BaseViewPresenter {
    @Throws(JSONException::class)
    fun updateInitTransactionResponse(res: String?)
    fun handleInitTransactionError()
    fun updateOrderStatusResponse(res: String?)
    fun handleOrderStatusError()
    fun updateProcessOrderResponse(res: String?)
    fun handleProcessOrderError()
    fun updateCompleteOrder(response: String)
    fun handleCompleteOrderError()
    fun updateInvoiceOrder(response: String)
    fun handleInvoiceOrderError()
}
