/*
 * A banner for one show: its image, title, a label chosen by the caller and an optional presenter
 * line. setData can take either a Show or a show ID. The ID is looked up in SpinDatabase and
 * passed on to the Show overload. The child views are found in init only outside edit mode, so
 * setData relies on running in the app.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Show;

public class ViewShowBanner extends LinearLayout
{
	// region Constructors
	public ViewShowBanner( Context context )
	{
		super( context );
		init();
	}

	public ViewShowBanner( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public ViewShowBanner( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public ViewShowBanner( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}
	
	// endregion
	
	private ImageView imageView;
	private TextView showTitle;
	private TextView presenter;
	private TextView label;
	
	private void init()
	{
		inflate(getContext(), R.layout.view_show_banner, this);

		if (!isInEditMode())
		{
			imageView = (ImageView) findViewById(R.id.image);
			showTitle = (TextView) findViewById(R.id.show_name);
			presenter = (TextView) findViewById(R.id.dj_name);
			label = (TextView) findViewById(R.id.label);
		}
	}
	
	public void setData(Show show, String label)
	{
		// A null show hides the whole banner, and a show shows it again.
		if (show == null)
		{
			setVisibility(GONE);
		}
		else
		{
			setVisibility(VISIBLE);
			// The image is loaded from show.imageDetailedSmall with a fade of 250.
			CrossbowImage image = CrossbowImage.from(getContext());
			image.url = show.imageDetailedSmall;
			image.fade = 250;
			image.into(imageView);

			showTitle.setText(show.title);
			// The field is named through this because the parameter label hides it.
			this.label.setText(label);

			// show.dj must not be null. An empty value hides the presenter line, and a value such
			// as "X" shows "with X".
			if (!show.dj.isEmpty())
			{
				presenter.setVisibility(VISIBLE);
				presenter.setText("with " + show.dj);
			}
			else
			{
				presenter.setVisibility(GONE);
			}
		}
	}
	
	public void setData(String showID, String label)
	{
		// A new SpinDatabase is made on each call. If getShowForID gives null, the other overload
		// hides the banner.
		SpinDatabase database = new SpinDatabase(getContext());
		Show show = database.getShowForID(showID);
		setData(show, label);
	}
}
