/*
 * Declares the callbacks a setup presenter answers: most update methods receive the result of a
 * finished request, usually as a nullable string, while the handle methods report that a matching
 * check or call failed.
 */
package com.meltevia.loadcell.Setup.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface SetupPresenter : BaseViewPresenter {

    fun updateCheckServer(res: String?)

    fun handleCheckServer()

    fun updateTabConfig(res: String?)

    fun handleTabConfigError()

    fun handleCameraPiVerCheckError()

    fun handleGetCameraIpError()

    fun handlePiVerCheckError()

    fun updateMachineId(res: Any)

    fun updatePiVerCheck(res: String?)

    fun handleNetworkError(error: String?)

    fun updateCameraPiVerCheck(res: String?)

    fun updateGetCameraIp(res: String?)

    fun updateStopCam()

    fun updateStatusCapture()

}
