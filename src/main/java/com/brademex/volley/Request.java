package com.brademex.volley;

/**
 * A request that the RequestQueue runs off the main thread. The subclass parses what it fetched
 * and delivers the result; errors go to the error listener.
 */
public abstract class Request<T> {

    public interface Method {
        int GET = 0;
    }

    private final Response.ErrorListener mErrorListener;
    private volatile boolean mCanceled;

    /**
     * The method and URL are not kept: each request reaches the ad server in performRequest.
     */
    public Request(int method, String url, Response.ErrorListener listener) {
        mErrorListener = listener;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    void deliver(Response<T> response) {
        if (response.isSuccess()) {
            deliverResponse(response.result);
        } else {
            mErrorListener.onErrorResponse(response.error);
        }
    }
}
