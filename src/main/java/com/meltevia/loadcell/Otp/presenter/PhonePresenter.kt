/*
 * Callbacks PhoneModel uses to deliver the raw /setUserForOrder reply text or signal failure.
 */
package com.meltevia.loadcell.Otp.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface PhonePresenter: BaseViewPresenter {
    @Throws(JSONException::class)
    fun updateUserPhone(res: String?)
    fun handleNetworkError()
}
