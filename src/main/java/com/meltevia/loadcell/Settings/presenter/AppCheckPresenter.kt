/*
 * Callbacks for app-check results; AppCheckModel here calls only the two setAppVersion methods.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface AppCheckPresenter : BaseViewPresenter {

    fun updateAppUpgrade(res: String?)

    fun handleAppUpgrade(message: String)

    fun updateSetAppVersion(res: String?)

    fun handleSetAppVersion(message: String)

    fun updateGetImageUrlListResponse(res: String?)

    fun handleGetImageUrlListError()
}
