/*
 * Door-opening callbacks. DoorOpenModel calls updateDoorOpenResponse, handleOpenDoorError and
 * handleNetworkError, but not the check-door pair.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface DoorOpenPresenter : BaseViewPresenter {

    /** res is "True" when the door opened. */
    fun updateDoorOpenResponse(res: String)

    fun handleOpenDoorError()

    fun updateCheckDoorResponse(checkDoorResponse: String?)

    fun handleCheckDoorError(s: String)

    fun handleNetworkError()
}
