/*
 * Fetches the home screen layout with a GET and turns its JSON into rows of typed modules. Volley
 * passes the raw reply to parseNetworkResponse, which reads the items array and builds one HomeRow
 * per entry. Each module object in an entry goes to getModule, which reads its type string and
 * lets getType pick the model class that Gson fills. The rows come back with the reply's cache
 * headers, and deliverResponse hands them to the listener given at construction.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.dalmetix.ie.spin1038.android.models.HomeModule;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleBlog;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleFacebook;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleNextShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModulePodcast;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleTwitter;
import ie.dalmetix.ie.spin1038.android.models.HomeRow;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RequestGetHomeScreen extends SpinRequest<List<HomeRow>>
{
    //=========================================================================
    private final Response.Listener<List<HomeRow>> listener;
    /**
     * One Gson instance is held statically and reused by every getModule call across all instances
     * of this request.
     */
    private static final Gson gson = new Gson();

    //=========================================================================
    public RequestGetHomeScreen(Response.Listener<List<HomeRow>> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, "http://webservice.example:5001/homescreen", errorListener);
        this.listener = listener;
    }

    //=========================================================================
    @Override
    public Response<List<HomeRow>> parseNetworkResponse(NetworkResponse volleyResponse)
    {
        List<HomeRow> homeRows = new ArrayList<>();
        JsonParser parser = new JsonParser();
        // The body must be a JSON object holding an items array; getAsJsonObject throws if the top
        // level is anything else.
        JsonObject jsonResponse = parser.parse(getBodyString(volleyResponse)).getAsJsonObject();
        JsonArray jsonRowArray = jsonResponse.getAsJsonArray("items");

        // Each row is either a single module or an array of modules
        for(JsonElement jsonRowElement: jsonRowArray)
        {
            // A row is created and added even when the element is neither an object nor an array,
            // so such an entry yields a row with no modules.
            HomeRow homeRow = new HomeRow();
            if(jsonRowElement instanceof JsonObject)
            {
                JsonObject jsonObject = jsonRowElement.getAsJsonObject();
                homeRow.homeModules.add(getModule(jsonObject));
            }
            else if(jsonRowElement instanceof JsonArray)
            {
                JsonArray jsonArray = jsonRowElement.getAsJsonArray();
                // Modules keep the order of the inner array, so an entry like [a, b] gives one row
                // holding a then b.
                for(JsonElement jsonElement: jsonArray)
                {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    homeRow.homeModules.add(getModule(jsonObject));
                }
            }
            homeRows.add(homeRow);
        }

        // Cache headers from the reply are parsed into the cache entry so Volley can store this
        // result with them.
        return Response.success(homeRows, HttpHeaderParser.parseCacheHeaders(volleyResponse));
    }

    //=========================================================================
    @Override
    protected void deliverResponse(List<HomeRow> response)
    {
        listener.onResponse(response);
    }

    //=========================================================================
    private static HomeModule getModule(JsonObject jsonObject)
    {
        // Each module object needs a string type member; without one, get returns null and the
        // call fails.
        String type = jsonObject.get("type").getAsString();
        return(gson.fromJson(jsonObject, getType(type)));
    }

    //=========================================================================
    private static Type getType(String type)
    {
        // Names match without regard to case, so "LiveModule" gives HomeModuleShow, and any
        // unlisted name, such as "quizModule", falls through to HomeModuleTwitter.
        return(type.equalsIgnoreCase("liveModule") ? HomeModuleShow.class :
               type.equalsIgnoreCase("nextModule") ? HomeModuleNextShow.class :
               type.equalsIgnoreCase("blogModule") ? HomeModuleBlog.class :
               type.equalsIgnoreCase("podcastModule") ? HomeModulePodcast.class :
               type.equalsIgnoreCase("facebookModule") ? HomeModuleFacebook.class : HomeModuleTwitter.class);
    }
}
//=================================================================================================
