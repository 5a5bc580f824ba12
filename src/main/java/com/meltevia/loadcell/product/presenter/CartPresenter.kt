/*
 * Callbacks for cart and payment-gateway requests: each success passes a nullable raw string, and
 * each failure has a no-argument handler.
 */
package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CartPresenter : BaseViewPresenter {
       fun updateCartData(res: String?)
       fun handleCartError()
       fun updatePaymentGateway(res: String?)
       fun handlePaymentGatewayError()
}
