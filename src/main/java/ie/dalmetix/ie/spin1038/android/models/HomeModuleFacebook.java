/*
 * Social post shown as a home module; Gson maps the JSON key "profile" to avatarUrl and "picture"
 * to bannerImageUrl, and getModuleView binds a new ViewHomeModuleFacebook to this object.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleFacebook;

public class HomeModuleFacebook extends DataObject implements HomeModule {

	@SerializedName("profile")
	public String avatarUrl;
	public String message;
	@SerializedName ("picture")
	public String bannerImageUrl;
	public String link;
	public String displayName;
	public String type;
	public long date;

	/**
	 * Relative span from date to now in minutes at the finest, using flags 0 for the default
	 * format and turned into a plain String; date must be in milliseconds.
	 */
	public String getFormattedString() {
		return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0).toString();
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public ViewHomeModule getModuleView(Context context) {
		ViewHomeModuleFacebook view = new ViewHomeModuleFacebook(context);
		view.setData(this);
		return view;
	}
}
