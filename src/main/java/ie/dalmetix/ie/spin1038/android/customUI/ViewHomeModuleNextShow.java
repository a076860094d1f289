/*
 * Home-screen tile for the upcoming show. setData fills in the title, the time range, the artwork
 * and an optional presenter line, and it keeps the model. A tap logs analytics and pushes the
 * show's detail screen with its ID. setData must have run before a tap, because onClick reads the
 * stored model.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseChild;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentShowDetail;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleNextShow;

public class ViewHomeModuleNextShow extends ViewHomeModule implements View.OnClickListener{

	public ViewHomeModuleNextShow(Context context) {
		super(context);
	}

	public ViewHomeModuleNextShow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewHomeModuleNextShow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ViewHomeModuleNextShow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private TextView showTime;
	private TextView showName;
	private TextView presenter;

	private ImageView imageView;

	@Override
	protected void init() {
		inflate(getContext(), R.layout.view_module_next_show, this);
		showTime = (TextView) findViewById(R.id.show_time);
		showName = (TextView) findViewById(R.id.show_name);
		presenter = (TextView) findViewById(R.id.presenter);
		imageView = (ImageView) findViewById(R.id.image_view);

		setOnClickListener(this);
	}


	private HomeModuleNextShow moduleNextShow;

	public void setData(HomeModuleNextShow moduleNextShow) {
		this.moduleNextShow = moduleNextShow;
		showName.setText(moduleNextShow.title);
		// Start and end are joined with a hyphen; for example, "14:00" and "16:00" give
		// "14:00-16:00".
		showTime.setText(moduleNextShow.startTime + "-" + moduleNextShow.endTime);


		CrossbowImage.from(getContext())
				.url(moduleNextShow.artwork)
				.dontClear()
				.fade(150)
				.into(imageView);


		// TextUtils.isEmpty covers both null and "", so a missing presenter removes the line with
		// GONE instead of showing a bare "with ".
		if (TextUtils.isEmpty(moduleNextShow.presenter)) {
			presenter.setVisibility(GONE);
		} else {
			presenter.setText("with " + moduleNextShow.presenter);
			// Visibility is set explicitly because an earlier call may have hidden the line.
			presenter.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Next show tile");
		GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");

		FragmentBaseChild fragment = new FragmentShowDetail();
		Bundle bundles = new Bundle();
		// The detail fragment reads the show from the "showID" key.
		bundles.putString("showID", moduleNextShow.showID);
		fragment.setArguments(bundles);
		pushNextFragment(fragment);
	}
}
