/*
 * At most four requests run at once on a fixed pool. Each request must also implement
 * BradeMexCloudCodeInterface, because its task casts it to call performRequest. A null reply, or
 * any exception from that call or from parsing, becomes a VolleyError response, so the error
 * listener hears of it instead of the task ending silently.
 */
package com.brademex.volley;

import android.os.Handler;
import android.os.Looper;

import com.brademex.volley.toolbox.BradeMexCloudCodeInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request's performRequest and parseNetworkResponse off the main thread, then delivers
 * the result or the error on the main thread unless the request was cancelled.
 */
public class RequestQueue {
    private static final int THREAD_POOL_SIZE = 4;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                Response<T> response;
                try {
                    NetworkResponse networkResponse = ((BradeMexCloudCodeInterface) request).performRequest();
                    response = networkResponse == null
                            ? Response.<T>error(new VolleyError("No network response", null))
                            : request.parseNetworkResponse(networkResponse);
                } catch (Exception e) {
                    response = Response.error(new VolleyError(e.toString(), e));
                }
                final Response<T> result = response;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked again on the main thread because cancel may come while
                        // the request is in flight. A request cancelled before its task starts is
                        // dropped at the first check.
                        if (!request.isCanceled()) {
                            request.deliver(result);
                        }
                    }
                });
            }
        });
        return request;
    }
}
