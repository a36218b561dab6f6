/*
 * Builds the verify URL from the current Target and the device id, fetches it on a new thread, and
 * parses the body with Gson into either VerifyDeviceResponse or Error. The outcome goes back
 * through a single post to the main thread. The canceled and finished flags are only read and
 * written on the main thread, which is how cancel and the posted result agree that exactly one
 * callback runs.
 */
package com.ixrania.api.requests.device_check;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixrania.api.models.check_device.VerifyDeviceResponse;
import com.ixrania.core.mock.WorkerCallback;
import com.ixrania.helpers.Logger;
import com.ixrania.targets.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * Asks the content API whether a registered user owns the device:
 * GET /api/device/verify?device_id=... answers {"user_exist": true|false}, or with a non-2xx
 * status {"code": ..., "message": "..."}. The request runs on its own thread; the callback is
 * called on the main thread, unless the request was cancelled first.
 */
public class VerifyDeviceRequest {

    public static final String PATH = "/api/device/verify";

    private final String deviceId;
    private final WorkerCallback<VerifyDeviceResponse> callback;
    /**
     * Bound to the main looper, so every posted result runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Set by cancel before a result runs; a queued result then drops itself.
     */
    private boolean canceled;
    /**
     * Set once a posted result has run, after which cancel does nothing.
     */
    private boolean finished;

    public VerifyDeviceRequest(String deviceId, WorkerCallback<VerifyDeviceResponse> callback) {
        this.deviceId = deviceId;
        this.callback = callback;
    }

    public void execute() {
        // The URL is built on the calling thread before the worker starts, so Target is read
        // there.
        final String url = getUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(url);
            }
        }, "VerifyDeviceRequest").start();
    }

    /**
     * Calls onCanceled; no other callback follows. Call it on the main thread.
     */
    public void cancel() {
        if (!canceled && !finished) {
            canceled = true;
            callback.onCanceled();
        }
    }

    private String getUrl() {
        Target target = Target.getTarget();
        String url = (target.isContentApiSecured() ? "https" : "http") + "://" + target.getContentHost() + PATH;
        if (deviceId != null) {
            try {
                // Encoded so characters such as & or spaces in the id cannot break the query; a
                // null id sends no query at all.
                url += "?device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            } catch (IOException e) {
                // UTF-8 is always supported, so this only turns the checked exception into an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    private void load(String url) {
        Logger.debug(getClass(), "GET " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Any 2xx counts as success: 200 / 100 is 2, while 404 / 100 is 4. A 204 also lands
            // here, but its empty body parses to null and ends in onError(Exception).
            if (status / 100 == 2) {
                final VerifyDeviceResponse response = gson.fromJson(read(connection.getInputStream()), VerifyDeviceResponse.class);
                if (response == null) {
                    throw new IOException("HTTP " + status + " without a body");
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            } else {
                // The error stream can be null; read then returns an empty string, Gson gives
                // null, and the check below reports a failure instead of an Error.
                final com.ixrania.api.models.Error error = gson.fromJson(read(connection.getErrorStream()), com.ixrania.api.models.Error.class);
                if (error == null) {
                    throw new IOException("HTTP " + status + " without an error body");
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        } catch (final Exception e) {
            // Connection, parse and missing-body failures all end here as onError(Exception).
            Logger.error(getClass(), "Device check failed: " + e);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If cancel ran while this was queued, the result is dropped, so onCanceled stays
                // the only callback.
                if (!canceled) {
                    finished = true;
                    result.run();
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }
}
