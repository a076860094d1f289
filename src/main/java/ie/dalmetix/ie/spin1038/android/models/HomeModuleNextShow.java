/*
 * Upcoming show shown as a home module; Gson fills textNumber from the JSON key "text", and
 * getModuleView binds a new ViewHomeModuleNextShow to this object.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleNextShow;

public class HomeModuleNextShow extends DataObject implements HomeModule {

	public String title;
	public String presenter;
	public String showID;
	public String artwork;
	@SerializedName("text")
	public String textNumber;

	public String telephone;
	public String email;
	public String startTime, endTime;
	/**
	 * Private, so outside code sees it only as the full profile URL built by getTwitterAddress.
	 */
	private String twitterAddress;
	public String type;
	public String readableSchedule;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Builds the profile URL by putting the Twitter base URL in front of the stored handle.
	 */
	public String getTwitterAddress() {
		return "https://twitter.com/" + twitterAddress;
	}

	@Override
	public ViewHomeModule getModuleView(Context context) {
		ViewHomeModuleNextShow view = new ViewHomeModuleNextShow(context);
		view.setData(this);
		return view;
	}
}
