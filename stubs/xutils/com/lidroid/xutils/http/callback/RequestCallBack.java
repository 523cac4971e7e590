// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Callbacks of HttpUtils.send; all of them run on the main thread. */
public abstract class RequestCallBack<T> {
    /** Called before the request is made. */
    public void onStart() {
    }

    /** Progress report; this stand-in never calls it. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
