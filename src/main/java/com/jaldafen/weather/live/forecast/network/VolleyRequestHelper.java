/*
 * Sends GET requests through the app-wide Volley queue and hands the result to one of two callback
 * kinds. getStringWithCallback and getWithContext report to a ResponseCallback.
 * getWithTypedListener and getWithTag report to a WeatherListener along with a RequestType. Each
 * method builds a StringRequest whose parseNetworkResponse decodes the body as UTF-8, turns off
 * Volley caching, optionally cancels earlier requests that share the tag, and then queues the
 * request. Results arrive later through the anonymous listeners. The WeatherListener variants
 * first turn each VolleyError subclass into a numeric code and then call onError.
 */
package com.jaldafen.weather.live.forecast.network;

import android.content.Context;
import android.util.Log;

import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class VolleyRequestHelper {

    /**
     * On success the body goes through WeatherUtils.parseResponse, and a null result becomes an
     * empty string, so the callback never sees null on success. The error path passes the
     * VolleyError object itself. A null callback still sends the request; only the logging happens
     * then.
     */
    public void getStringWithCallback(String url, String tag, boolean cancelPreviousRequest, ResponseCallback callback) {



        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String rs = WeatherUtils.parseResponse(response);
                DebugLog.logd("response: " + rs);
                if (callback != null)
                    callback.onResponse(true, rs == null ? "" : rs);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);

                if (callback != null)
                    callback.onResponse(true, error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The raw bytes are decoded as UTF-8 whatever charset the response headers
                    // declare. A cache entry is still parsed from the headers, even though caching
                    // is turned off below.
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // This sets a 5000 ms timeout, zero retries and a zero backoff multiplier. The request
        // gets one attempt, and a TimeoutError follows after 5 seconds with no answer.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0F));

        // Responses are neither read from nor written to Volley's cache, so each call goes to the
        // network.
        stringRequest.setShouldCache(false);

        // Any exception while reaching the queue is swallowed, and nothing tells the caller.
        try {
            // cancelAll runs before the new request is added. It therefore removes only earlier
            // requests carrying the same tag, never this one.
            if (cancelPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }

        // This is logged when the request is queued, not when it completes.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Works like getStringWithCallback but reports through a WeatherListener. Success passes the
     * parsed string, which may be null, with an empty tag. Failure passes requestType, a numeric
     * code and the fixed text "Network Error".
     */
    public void getWithTypedListener(String url, String tag, boolean cancelPreviousRequest, WeatherListener listener, RequestType requestType) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String rs = WeatherUtils.parseResponse(response);
                DebugLog.logd("response: " + rs);

                if (listener != null)
                    listener.onSuccess(requestType, rs, "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // The order matters because NoConnectionError is a Volley subclass of
                    // NetworkError. It must be tested first to get 201 rather than 102. A
                    // VolleyError of any other type matches no branch, and onError is not called
                    // for it.
                    if (error instanceof TimeoutError) {

                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0F));

        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same as getWithTypedListener, except that onSuccess also receives the caller's rsTag.
     * parseResponse runs twice here, once for the log and once for the listener.
     */
    public void getWithTag(String url, String tag, boolean cancelPreviousRequest, WeatherListener listener, RequestType requestType, String rsTag) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.logd("response: " +WeatherUtils.parseResponse(response));
                if(listener!=null)
                    listener.onSuccess(requestType, WeatherUtils.parseResponse(response), rsTag);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (listener != null) {
                    if (error instanceof TimeoutError) {

                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };


        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0F));


        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
            // This log sits inside the try, so it is skipped when queueing throws.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Delivers the raw body without parseResponse, and reports a failure as false plus the error's
     * string form. No retry policy is set here, so Volley's default policy applies instead of the
     * single 5-second attempt used above.
     */
    public void getWithContext(Context context, String url, String tag, boolean cancelPreviousRequest, ResponseCallback callback) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //get Success
                if (callback != null)
                    callback.onResponse(true, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //get Error
                if (callback != null)
                    callback.onResponse(false, error + "");
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

}
