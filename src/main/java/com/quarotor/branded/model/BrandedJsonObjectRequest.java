/*
 * Passes method, URL, optional JSON body and both listeners unchanged to Volley's
 * JsonObjectRequest, which parses the response into a JSONObject; the request runs once added to a
 * RequestQueue.
 */
package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON request to the station's web API.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {

    public BrandedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
