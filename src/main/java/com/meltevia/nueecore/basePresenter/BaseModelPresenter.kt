package com.meltevia.nueecore.basePresenter

import okhttp3.Response

/** Receives the result of a NetworkCall; url is the exact string the request was sent with. */
interface BaseModelPresenter {

    fun handleResponse(response: Response, url: String?)

    fun handleError(error: String?, url: String?)
}
