/*
 * Home-screen tile showing a Facebook post's text, time, poster name, banner and avatar. A tap
 * opens a fixed Facebook profile. It tries the native fb link first, then the web page, and shows
 * a short toast when neither can be handled. The tile keeps no reference to its data, because the
 * tap target does not depend on it.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleFacebook;

public class ViewHomeModuleFacebook extends ViewHomeModule implements View.OnClickListener{

	public ViewHomeModuleFacebook(Context context) {
		super(context);
	}

	public ViewHomeModuleFacebook(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewHomeModuleFacebook(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewHomeModuleFacebook(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private TextView content;
	private TextView timeSent;
	private TextView displayName;
	private ImageView bannerImage;
	private ImageView avatar;

	@Override
	protected void init() {
		inflate(getContext(), R.layout.view_module_facebook, this);

		content = (TextView) findViewById(R.id.content);
		timeSent = (TextView) findViewById(R.id.time);
		displayName = (TextView) findViewById(R.id.display_name);
		bannerImage = (ImageView) findViewById(R.id.banner_image);
		avatar = (ImageView) findViewById(R.id.avatar);

		setOnClickListener(this);
	}

	public void setData(HomeModuleFacebook facebookData ) {
		timeSent.setText(facebookData.getFormattedString());
		content.setText(facebookData.message);
		displayName.setText(facebookData.displayName);

		// Linkify works on the text already set, so it must come after setText; web URLs in the
		// message become tappable links.
		Linkify.addLinks(content, Linkify.WEB_URLS);

		CrossbowImage.from(getContext())
				.url(facebookData.bannerImageUrl)
				.into(bannerImage);

		CrossbowImage.from(getContext())
				.url(facebookData.avatarUrl)
				.into(avatar);
	}

	@Override
	public void onClick(View v) {

		GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Facebook tile");
		GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");

		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		facebookIntent.setData(Uri.parse("fb://profile/" + "1234567890"));

		// Resolving first avoids the ActivityNotFoundException that startActivity throws when no
		// app handles the fb scheme.
		if (Utils.intentCanBeResolved(facebookIntent, getContext())) {
			getContext().startActivity(facebookIntent);
		} else{
			// The same intent is reused with a web address, which an installed browser can
			// resolve.
			facebookIntent.setData(Uri.parse("https://www.facebook.com/ExampleRadioPage"));
			if (Utils.intentCanBeResolved(facebookIntent, getContext())) {
				getContext().startActivity(facebookIntent);
			} else{
				// If even the web address cannot be opened, the user sees a short message instead
				// of a crash.
				if (getContext() != null){
					Toast.makeText(getContext(), "Cant view Facebook profile!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
