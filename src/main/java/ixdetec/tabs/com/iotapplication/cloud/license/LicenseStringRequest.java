/*
 * Returns the raw response body to its listener as a String, with GET as the default method. The
 * body is decoded with the charset named in the response headers, and the cache metadata from
 * those headers goes with the result.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LicenseStringRequest extends Request<String> {

    private final Response.Listener<String> responseListener;

    public LicenseStringRequest(String url, JSONObject jsonRequest, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Delegates to the full constructor, fixing the method to Method.GET.
        this(Method.GET, url, jsonRequest, responseListener, errorListener);
    }

    public LicenseStringRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseListener = responseListener;

    }

    @Override
    protected void deliverResponse(String response) {
        responseListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If the declared charset is unsupported, the bytes are decoded with the platform
            // default charset. Because of this fallback, parsing here never yields an error
            // response.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
