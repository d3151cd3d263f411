// Stand-in for NoHttp's SimpleResponseListener: result callbacks, called on the main thread.
package com.yanzhenjie.nohttp.rest;

public abstract class SimpleResponseListener<T> {

    /** Any HTTP answer, whatever its status code. */
    public void onSucceed(int what, Response<T> response) {
    }

    /** No HTTP answer (connection or I/O error). */
    public void onFailed(int what, Response<T> response) {
    }
}
