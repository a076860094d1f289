/*
 * Tweet shown as a home module, filled by Gson from Twitter-style JSON. isRetweet both tests and
 * rewrites: for a retweet it replaces text, entities, user and avatar with those of the retweeted
 * post, so it must run before those fields are read for display. getHighlightedString colours
 * mention and hashtag ranges in text. getBannerImageUrl picks an image from attached media, a
 * YouTube link or the user's banner.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleTwitter;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;

import java.util.ArrayList;

public class HomeModuleTwitter extends DataObject implements HomeModule {
	public static class User {
		public String id;
		@SerializedName("name")
		public String displayName;
		@SerializedName("screen_name")
		public String handle;
		public String profileUrl;
		@SerializedName("profile_banner_url")
		public String profileBannerUrl;
	}
	/**
	 * The url and media lists start empty rather than null, and getBannerImageUrl calls size on
	 * them and iterates them without a null check.
	 */
	public static class Entities {
		@SerializedName("user_mentions")
		public Indices[] userMentions;
		public Indices[] hashtags;
		public ArrayList<JsonObject> urls = new ArrayList<>();
		public ArrayList<JsonObject> media = new ArrayList<>();
	}
	/**
	 * indices holds a start and an end offset into the tweet text, with the end exclusive, as
	 * setSpan uses them below.
	 */
	public static class Indices {
		private int[] indices;
	}

	public String text;
	@SerializedName("created_at")
	public String createdAt;
	public User user;
	@SerializedName("profile")
	public String userAvatarURL;
	public Entities entities;
	public String type;

	/**
	 * Raw retweet payload kept as a JsonObject so isRetweet can pick out user, text and entities
	 * by hand.
	 */
	@SerializedName("retweeted_status")
	private JsonObject retweetDetails;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	public long getDate() {
		return DateHelper.formatTwitterDate(createdAt);
	}

	public boolean isRetweet() {
		if (retweetDetails != null && retweetDetails.has("user")) {
			JsonObject jsonUser = retweetDetails.get("user").getAsJsonObject();

			if (retweetDetails.has("text"))
				text = retweetDetails.get("text").getAsString();
			if (retweetDetails.has("entities"))
				entities = new Gson().fromJson(retweetDetails.get("entities"), Entities.class);

			// Built from the current user's handle before user is replaced below, so profileUrl
			// points at the account that retweeted while name and handle come from the retweeted
			// author.
			String url = "https://twitter.com/" + user.handle;

			this.user = new Gson().fromJson(jsonUser, User.class);
			this.user.profileUrl = url;

			if (jsonUser.has("profile_image_url"))
				this.userAvatarURL = jsonUser.get("profile_image_url").getAsString();

			return true;
		}
		return false;
	}
	/**
	 * Prefers profileUrl, which isRetweet sets, and otherwise builds the URL from the handle; with
	 * no user it returns an empty string.
	 */
	public String getProfileUrl() {
		if (user != null)
			return !TextUtils.isEmpty(user.profileUrl) ? user.profileUrl : "https://twitter.com/" + user.handle;
		return "";
	}
	public SpannableString getHighlightedString(int colour) {

		SpannableString spannableString = new SpannableString(text);

		if (this.entities != null) {
			for (Indices indices : this.entities.userMentions) {

				// Guards setSpan, which throws when an offset lies beyond the text; an end at its length is fine.
				if (indices.indices[1] <= spannableString.length()) {
					// SPAN_INCLUSIVE_EXCLUSIVE colours offsets from indices[0] up to but not
					// including indices[1], so [0, 5] colours the first five characters.
					spannableString.setSpan(new ForegroundColorSpan(colour),
							indices.indices[0], indices.indices[1],
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			for (Indices indices : this.entities.hashtags) {

				if (indices.indices[1] <= spannableString.length()) {
					spannableString.setSpan(new ForegroundColorSpan(colour),
							indices.indices[0], indices.indices[1],
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}

		return spannableString;
	}

	public String getUserUrl() {
		return "https://twitter.com/" + this.user.handle;
	}

	@Override
	public ViewHomeModule getModuleView(Context context) {
		ViewHomeModuleTwitter view = new ViewHomeModuleTwitter(context);
		view.setData(this);
		return view;
	}

	/**
	 * Order of choice: the first media item with ":small" appended, else a YouTube thumbnail for
	 * the first YouTube link, else the profile banner with "/300x100" appended, else an empty
	 * string.
	 */
	public String getBannerImageUrl() {
		if (this.entities != null) {
			// If the first media item has no media_url, the code falls through to the link scan
			// and does not check later media items.
			if (this.entities.media.size() > 0 && this.entities.media.get(0).has("media_url")) {
				return this.entities.media.get(0).get("media_url").getAsString() + ":small";
			} else {
				for (JsonObject object : this.entities.urls) {
					if (object.has("expanded_url")) {
						String expandedUrl = object.get("expanded_url").getAsString();

						if (expandedUrl.contains("youtube") || expandedUrl.contains("youtu.be"))
							return "http://img.youtube.com/vi/" + Utils.parseYouTubeID(expandedUrl) + "/hqdefault.jpg";
					}
				}
			}
		}

		return (this.user != null && !TextUtils.isEmpty(this.user.profileBannerUrl))
				? this.user.profileBannerUrl + "/300x100"
				: "";
	}
}
