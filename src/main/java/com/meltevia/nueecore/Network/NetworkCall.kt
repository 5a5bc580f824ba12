/*
 * Sends one GET or JSON POST through OkHttp and reports its outcome to a BaseModelPresenter. Both
 * public methods only build the Request. send derives a client from the shared base with the
 * call's timeouts and enqueues the call. A transport failure goes to handleError and any HTTP
 * answer goes to handleResponse.
 */
package com.meltevia.nueecore.Network

import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One asynchronous HTTP request. The callback is called on OkHttp's thread with the response (any
 * status) or with the error message. Timeouts are seconds: connect, then read and write.
 */
class NetworkCall {

    fun getRequest(url: String, callback: BaseModelPresenter, connectTimeout: Long, readTimeout: Long) {
        send(Request.Builder().url(url).get().build(), callback, connectTimeout, readTimeout)
    }

    fun postRequest(url: String, body: String, callback: BaseModelPresenter, connectTimeout: Long, readTimeout: Long) {
        // The body string is sent unchanged with a JSON UTF-8 media type, and nothing checks that
        // it is valid JSON.
        val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaType())
        send(Request.Builder().url(url).post(requestBody).build(), callback, connectTimeout, readTimeout)
    }

    private fun send(request: Request, callback: BaseModelPresenter, connectTimeout: Long, readTimeout: Long) {
        val url = request.url.toString()
        // newBuilder keeps the base client's connection pool and dispatcher, so per-call timeouts
        // need no new pool; the write timeout reuses readTimeout.
        val client = base.newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(readTimeout, TimeUnit.SECONDS)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.handleError(e.message ?: e.toString(), url)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response as soon as handleResponse returns, so the body must be
                // read inside that call, because reading it later fails.
                response.use { callback.handleResponse(it, url) }
            }
        })
    }

    companion object {
        private val base = OkHttpClient()
    }
}
