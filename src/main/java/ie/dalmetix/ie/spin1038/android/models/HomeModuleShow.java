/*
 * Show displayed as a home module with the same fields as the next-show module; Gson fills
 * textNumber from the JSON key "text", and getModuleView binds a new ViewHomeModuleShow to this
 * object.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleShow;

public class HomeModuleShow extends DataObject implements HomeModule {

	public String title;
	public String presenter;
	public String showID;
    public String artwork;
	@SerializedName("text")
    public String textNumber;
    /**
     * Public here, so callers can read the raw handle as well as the URL from getTwitterAddress.
     */
    public String twitterAddress;
    public String type;
    public String readableSchedule;
    public String telephone;
    public String email;
    public String startTime, endTime;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds the profile URL by putting the Twitter base URL in front of the handle.
     */
    public String getTwitterAddress() {
        return "https://twitter.com/" + twitterAddress;
    }

    @Override
    public ViewHomeModule getModuleView(Context context) {
        ViewHomeModuleShow view = new ViewHomeModuleShow(context);
        view.setData(this);
        return view;
    }

}
