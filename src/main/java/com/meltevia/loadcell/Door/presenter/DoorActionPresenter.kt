/*
 * Callbacks used by DoorActionModel: reply text for enable or disable, an error for each when its
 * reply cannot be read, and one transport error.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/** Replies are JSON: success (boolean) and message. */
interface DoorActionPresenter : BaseViewPresenter {

    fun updateDoorEnable(response: String)

    fun updateDoorDisable(response: String)

    fun handleDoorEnableError()

    fun handleDoorDisableError()

    fun handleNetworkError()
}
