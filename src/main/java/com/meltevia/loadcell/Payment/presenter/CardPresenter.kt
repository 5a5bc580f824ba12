/*
 * Each CardModel operation, paying and deleting a card, has a success callback that takes the raw
 * response string and an error callback that takes no arguments.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/** Callbacks of CardModel. */
interface CardPresenter : BaseViewPresenter {

    fun updatePayByCardResponse(res: String)

    fun updateDeleteCardResponse(res: String)

    fun handlePayByCardError()

    fun handleDeleteCardError()
}
