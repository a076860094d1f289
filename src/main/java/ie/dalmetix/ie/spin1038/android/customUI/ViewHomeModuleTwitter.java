/*
 * Shows one tweet as a home-screen tile. setData copies the author, avatar, optional banner,
 * relative send time and highlighted text from a HomeModuleTwitter into the child views, and
 * stores the author's profile URL. A tap anywhere on the tile is logged to analytics. If a URL has
 * been stored, the tap also opens it in whatever app resolves the VIEW intent.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import ie.dalmetix.ie.spin1038.android.models.HomeModuleTwitter;

public class ViewHomeModuleTwitter extends ViewHomeModule implements View.OnClickListener {

    private ImageView avatar;
    private TextView displayName;
    private TextView handle;
    private TextView content;
    /**
     * Empty until setData runs, so a tap before data is set is only logged and opens nothing.
     */
    private String url = "";
    private ImageView bannerImage;
    private TextView timeSent;
    private TextView retweetedBy;

    public ViewHomeModuleTwitter(Context context) {
        super(context);
    }

    public ViewHomeModuleTwitter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewHomeModuleTwitter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewHomeModuleTwitter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.view_module_twitter, this);
        avatar = (ImageView) findViewById(R.id.avatar);
        displayName = (TextView) findViewById(R.id.display_name);
        handle = (TextView) findViewById(R.id.handle);
        content = (TextView) findViewById(R.id.content);
        bannerImage = (ImageView) findViewById(R.id.banner_image);
        timeSent = (TextView) findViewById(R.id.time);
        retweetedBy = (TextView) findViewById(R.id.retweeted_by);
        // The whole tile is the click target; no child view gets a listener of its own here.
        setOnClickListener(this);
    }

    public void setData(HomeModuleTwitter homeModuleTwitter) {
        // Null data, or a tweet with no user, leaves every child view and the stored URL as they
        // were.
        if (homeModuleTwitter != null && homeModuleTwitter.user != null) {
            // retweeted: the label shows for a retweet only, as a tile may be given new data.
            retweetedBy.setVisibility(homeModuleTwitter.isRetweet() ? VISIBLE : GONE);

            // then the avatar
            CrossbowImage crossbowImage = CrossbowImage.from(getContext());
            crossbowImage.url = homeModuleTwitter.userAvatarURL;
            crossbowImage.fade = 250;
            crossbowImage.into(avatar);

            // then banner
            String bannerImageURL = homeModuleTwitter.getBannerImageUrl();
            // With no banner URL the banner view is not touched, so it keeps whatever it showed
            // before.
            if (!TextUtils.isEmpty(bannerImageURL)) {
                CrossbowImage bannerCrossbowImage = CrossbowImage.from(getContext());
                bannerCrossbowImage.url = bannerImageURL;
                bannerCrossbowImage.fade = 250;
                bannerCrossbowImage.into(bannerImage);
            }

            // then name
            displayName.setText(homeModuleTwitter.user.displayName);
            handle.setText("@" + homeModuleTwitter.user.handle);

            // The time is shown relative to now with one-minute resolution, so a tweet sent 90
            // seconds ago is reported in whole minutes rather than seconds.
            timeSent.setText(DateUtils.getRelativeTimeSpanString(homeModuleTwitter.getDate(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0));

            // then content
            content.setText(homeModuleTwitter.getHighlightedString(getResources().getColor(R.color.pink)));
            Linkify.addLinks(content, Linkify.WEB_URLS);

            // then aim
            url = homeModuleTwitter.getProfileUrl();
        }
    }

    @Override
    public void onClick(View v) {
        GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Twitter tile");
        GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");
        // A URL that no app can resolve shows a toast instead of starting an activity.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (Utils.intentCanBeResolved(intent, getContext())) {
                getContext().startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Cant view tweet!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
