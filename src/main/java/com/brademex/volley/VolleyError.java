/*
 * The error passed to error listeners. Only the constructor that takes a response sets
 * networkResponse; the other leaves it null.
 */
package com.brademex.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
        networkResponse = null;
    }
}
