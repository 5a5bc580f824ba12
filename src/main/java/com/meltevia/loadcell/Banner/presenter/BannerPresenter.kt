package com.meltevia.loadcell.Banner.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface BannerPresenter : BaseViewPresenter {

    /** response is a JSON object of image name to image URL. */
    fun updateGetBannerResponse(response: String)

    fun handleGetBannerError()
}
