// Stand-in for the Droi cloud SDK's DroiCloud (the SDK is not served): posts a DroiObject's
// @DroiExpose fields as JSON to the server named by the "droi.server.url" system property (this
// machine by default) and decodes the JSON reply into a registered DroiObject class.
package com.droi.sdk.core;

import com.droi.sdk.DroiError;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DroiCloud {
    public static final String SERVER_URL_PROPERTY = "droi.server.url";
    public static final int ERROR_NOT_REGISTERED = 1040001;
    public static final int ERROR_CONNECTION = 1040002;

    public enum Method {
        POST
    }

    public static <T extends DroiObject> T callRestApi(String appId, String path, Method method,
                                                       DroiObject body, Class<T> responseClass,
                                                       DroiError error) {
        if (!DroiObject.isRegistered(responseClass)) {
            error.setCode(ERROR_NOT_REGISTERED, responseClass.getName() + " is not registered");
            return null;
        }
        try {
            URL url = new URL(System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8080") + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Droi-AppId", appId);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error.setCode(ERROR_CONNECTION, "HTTP " + connection.getResponseCode());
                return null;
            }
            String reply;
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            T result = responseClass.getDeclaredConstructor().newInstance();
            result.fromJson(new JSONObject(reply));
            return result;
        } catch (Exception e) {
            error.setCode(ERROR_CONNECTION, e.toString());
            return null;
        }
    }
}
