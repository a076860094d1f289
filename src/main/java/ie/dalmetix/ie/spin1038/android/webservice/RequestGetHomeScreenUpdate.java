/*
 * Fetches a single home screen module by its update ID and returns it as its model class.
 * parseNetworkResponse reads the items array, takes its first entry and maps it through getModule
 * and getType, which use the same type-to-class rules as the full home screen request. An empty
 * array becomes a ParseError, so the error listener fires instead of the success listener.
 * deliverResponse hands the module to the listener from the constructor.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.dalmetix.ie.spin1038.android.models.HomeModule;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleBlog;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleFacebook;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleNextShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModulePodcast;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleTwitter;

import java.lang.reflect.Type;
import java.util.Locale;

public class RequestGetHomeScreenUpdate extends SpinRequest<HomeModule>
{
    //=========================================================================
    private final Response.Listener<HomeModule> listener;
    private static final Gson gson = new Gson();

    //=========================================================================
    public RequestGetHomeScreenUpdate(String updateID, Response.Listener<HomeModule> listener, Response.ErrorListener errorListener)
    {
        // The ID is placed as given into the updateID query value; for an ID of 42 the URL ends in
        // update?updateID=42.
        super(Method.GET, String.format(Locale.ENGLISH, "http://webservice.example:5001/update?updateID=%s", updateID), errorListener);
        this.listener = listener;
    }

    //=========================================================================
    @Override
    public Response<HomeModule> parseNetworkResponse(NetworkResponse volleyResponse)
    {
        Response<HomeModule> response;
        JsonParser parser = new JsonParser();
        JsonObject jsonResponse = parser.parse(getBodyString(volleyResponse)).getAsJsonObject();
        JsonArray jsonResponseArray = jsonResponse.getAsJsonArray("items");

        // Only the first item is used; any further items in the array are ignored, and an empty
        // array takes the error branch.
        if(jsonResponseArray.size() > 0)
        {
            JsonObject jsonObject = jsonResponseArray.get(0).getAsJsonObject();
            // The cache entry is built only on success; the ParseError branch carries no cache
            // data.
            response = Response.success(getModule(jsonObject), HttpHeaderParser.parseCacheHeaders(volleyResponse));
        }
        else
            response = Response.error(new ParseError());

        return(response);
    }

    //=========================================================================
    @Override
    protected void deliverResponse(HomeModule response)
    {
        listener.onResponse(response);
    }

    //=========================================================================
    private HomeModule getModule(JsonObject jsonObject)
    {
        // The type is read first because Gson needs a concrete class; a missing type member makes
        // get return null and the call fail.
        String type = jsonObject.get("type").getAsString();
        // Gson fills only the fields the chosen class declares, so JSON members that class lacks
        // are dropped.
        return(gson.fromJson(jsonObject, getType(type)));
    }

    //=========================================================================
    private Type getType(String type)
    {
        // Same mapping as RequestGetHomeScreen. Unknown types fall back to HomeModuleTwitter.
        return(type.equalsIgnoreCase("liveModule") ? HomeModuleShow.class :
               type.equalsIgnoreCase("nextModule") ? HomeModuleNextShow.class :
               type.equalsIgnoreCase("blogModule") ? HomeModuleBlog.class :
               type.equalsIgnoreCase("podcastModule") ? HomeModulePodcast.class :
               type.equalsIgnoreCase("facebookModule") ? HomeModuleFacebook.class : HomeModuleTwitter.class);
    }
}
//=================================================================================================
