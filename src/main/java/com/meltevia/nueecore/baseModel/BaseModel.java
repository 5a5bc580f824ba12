package com.meltevia.nueecore.baseModel;

import android.content.Context;
import android.util.Log;

import com.meltevia.nueecore.basePresenter.BaseViewPresenter;

import okhttp3.Response;

/**
 * Base of the models: keeps the context and the view presenter, and logs every result before the
 * model routes it.
 */
public class BaseModel {

    private final transient Context context;
    private final transient BaseViewPresenter viewPresenter;

    public BaseModel(Context context, BaseViewPresenter viewPresenter) {
        this.context = context;
        this.viewPresenter = viewPresenter;
    }

    public Context getContext() {
        return context;
    }

    public BaseViewPresenter getViewPresenter() {
        return viewPresenter;
    }

    public void handleResponse(Response response, String url) {
        Log.d("BaseModel", "response " + response.code() + " " + url);
    }

    public void handleError(String error, String url) {
        Log.d("BaseModel", "error " + error + " " + url);
    }
}
