package com.privivo.atem;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.Map;

/**
 * One Volley request queue for the whole app, built on the application context.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // Built from its parts over HttpURLConnection: Volley.newRequestQueue also names the legacy
        // Apache HttpClient, which recent Android versions no longer ship.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    /**
     * Removes the queued and running requests whose tag is the given object.
     */
    public void CancelRequest(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * GET whose answer is handed on as the raw bytes of the body.
     */
    public static class FileRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private final Map<String, String> mParams;

        public FileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> params) {
            super(Method.GET, url, errorListener);
            mListener = listener;
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }
    }
}
