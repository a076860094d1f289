/*
 * Home-screen tile showing one blog post's image, title and author line. On a tap it logs
 * analytics and opens the blog detail screen for that post. setData stores the post that onClick
 * reads later, so setData must run before the tile can be tapped.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBlogDetail;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleBlog;

import java.util.ArrayList;

public class ViewHomeModuleBlog extends ViewHomeModule implements View.OnClickListener{

	public ViewHomeModuleBlog(Context context) {
		super(context);
	}

	public ViewHomeModuleBlog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewHomeModuleBlog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewHomeModuleBlog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private ImageView image;
	private TextView blogAuthor;
	private TextView blogTitle;

	@Override
	protected void init() {

		inflate(getContext(), R.layout.view_module_blog, this);

		image = (ImageView) findViewById(R.id.image_view);
		blogAuthor = (TextView) findViewById(R.id.blog_author);
		blogTitle = (TextView) findViewById(R.id.blog_title);

		setOnClickListener(this);
	}

	private HomeModuleBlog blog;

	public void setData(HomeModuleBlog blog) {
		this.blog = blog;
		CrossbowImage.from(getContext())
				.url(blog.imageLarge)
				.dontClear()
				.fade(150)
				.into(image);
		blogTitle.setText(blog.title);

		blogAuthor.setText(blog.getByAuthorString(getContext()));
	}

	@Override
	public void onClick(View v) {

		// Two events are sent per tap: one naming this tile, and a shared one that every home tile
		// sends.
		GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Blog tile");
		GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");

		FragmentBlogDetail fragment = new FragmentBlogDetail();
		// The detail screen takes a list of IDs under "blogIDs"; here the list holds only this
		// post's ID, for example ["42"].
		ArrayList<String> blogIDs = new ArrayList<>();
		blogIDs.add(blog.id);

		Bundle args = new Bundle();
		args.putStringArrayList("blogIDs", blogIDs);

		fragment.setArguments(args);

		// Navigation goes through the base class, so nothing happens if the host has set no
		// listener.
		pushNextFragment(fragment);
	}
}
