package com.meltevia.loadcell.ScanCard.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/** Callbacks of ScanCardModel: the gift-card initiate, card read and eligibility. */
interface ScanCardPresenter : BaseViewPresenter {

    fun updateQwikcilverInitiate(res: String)

    fun updateQwikcilverCardRead(response: String)

    fun handleQwikcilverCardReadError()

    fun updateQwikcilverEligibility(response: String)

    fun handleQwikcilverEligibilityError()
}
