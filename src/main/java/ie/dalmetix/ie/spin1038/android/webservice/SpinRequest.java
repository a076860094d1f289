/*
 * Base of the app's Volley requests; it adds a helper that decodes a response body to text, for
 * subclasses to parse.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public abstract class SpinRequest<T> extends Request<T> {

    public SpinRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    /**
     * The body in the charset of its Content-Type header, UTF-8 if none is given.
     */
    protected String getBodyString(NetworkResponse response) {
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Reached when the header names a charset the JVM lacks; the platform default charset
            // is used instead.
            return new String(response.data);
        }
    }
}
