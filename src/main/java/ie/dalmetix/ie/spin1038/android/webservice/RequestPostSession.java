/*
 * Opens a listening session with a POST keyed by the Parse installation id; like the heartbeat
 * request, it ignores the reply body and hands "OK" to its listener.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.parse.ParseInstallation;

public class RequestPostSession extends SpinRequest<String> {

    private Response.Listener<String> listener;

    public RequestPostSession(final Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, getRequestUrl(), errorListener);
        this.listener = listener;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success("OK", HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(final String response) {
        listener.onResponse(response);
    }

    /**
     * Static because it runs inside the constructor's super call, before any instance field is
     * set, and the id is read only then.
     */
    private static String getRequestUrl() {
        return "http://radio-api.example:5001/session?parseID=" + ParseInstallation.getCurrentInstallation().getInstallationId();
    }
}
