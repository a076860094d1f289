/*
 * Shows the most recent blog post as a card and reports taps to an external Listener. Until
 * setData receives a valid Blog, the see-all link stays invisible and no click hookup exists.
 * setData then loads the small image, title and date, and wires the root and see-all views so that
 * onClick routes each to its matching callback.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.models.Blog;

public class ViewLatestBlog extends RelativeLayout implements View.OnClickListener {

	private DateTextView time;
	private ImageView image;
	private TextView seeAll;
	private TextView title;
	private Listener listener;
	private Blog blog;

	public ViewLatestBlog(Context context) {
		super(context);
		init();
	}

	public ViewLatestBlog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewLatestBlog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewLatestBlog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_latest_blog, this);
		// In the layout editor only the inflate runs, and the child lookups are skipped.
		if (!isInEditMode()) {
			time = (DateTextView) findViewById(R.id.time);
			seeAll = (TextView) findViewById(R.id.see_all_blogs);
			image = (ImageView) findViewById(R.id.image);
			title = (TextView) findViewById(R.id.title);
			seeAll.setVisibility(View.INVISIBLE);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setData(Blog blog) {
		// Null or invalid blogs are ignored, so any earlier post stays on screen.
		if (blog != null && blog.isValid()) {
			this.blog = blog;
			CrossbowImage img = CrossbowImage.from(getContext());
			img.url = blog.imageSmall;
			img.fade = 350;
			img.into(image);
			title.setText(blog.title);
			time.setDate(blog.date);
			seeAll.setVisibility(View.VISIBLE);
			// Clicks are hooked up only here, so taps on root or see-all do nothing before valid
			// data arrives.
			ViewUtils.attachOnClickListeners(ViewLatestBlog.this, ViewLatestBlog.this, R.id.see_all_blogs, R.id.root);
		}
	}

	public interface Listener {

		public void onClickLatestBlog(Blog blog);

		public void onClickSeeAllBlogs(Blog blog);

	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped until both a listener and a blog are present; other view ids are
		// ignored.
		if (listener != null && blog != null) {
			switch (v.getId()) {
				case R.id.root:
					listener.onClickLatestBlog(blog);
					break;
				case R.id.see_all_blogs:
					listener.onClickSeeAllBlogs(blog);
					break;
				default:
					break;
			}
		}
	}
}
