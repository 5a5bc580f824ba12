package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface DoorClosePresenter : BaseViewPresenter {

    /** res is "True" when the door is closed. */
    fun updateDoorCloseResponse(res: String)

    fun handleNetworkError()
}
