/*
 * Subscribes this device's Parse installation to a series by POSTing both ids as query parameters;
 * the reply body is ignored and success reaches the listener as "OK".
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.parse.ParseInstallation;

public class RequestPostSubscribeSeries extends SpinRequest<String> {

    private Response.Listener<String> listener;

    public RequestPostSubscribeSeries(int seriesID, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // seriesID is an int, so it goes into the query as plain digits and needs no encoding.
        super(Method.POST, "http://radio-api.example:5001/seriesSubscription?parseID=" + ParseInstallation.getCurrentInstallation().getInstallationId() + "&seriesID=" + seriesID,
                errorListener);
        this.listener = listener;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success("OK", HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
