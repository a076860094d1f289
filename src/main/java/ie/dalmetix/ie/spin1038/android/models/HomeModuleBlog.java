/*
 * Blog item shown as a home module: it holds the post fields, reports its type so a row can match
 * it, and builds a ViewHomeModuleBlog bound to itself.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zendenia.internal.models.DataObject;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleBlog;

public class HomeModuleBlog extends DataObject implements HomeModule {

    /**
     * Gives a relative span from date to now, such as "5 minutes ago", with minutes as the finest
     * unit; date is compared with System.currentTimeMillis, so it must be in milliseconds.
     */
    public CharSequence getDateString() {
        return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public String title;
    public String author;
    public String imageLarge;
    public String id;
    public long date;
    public String readableDate;
    public String type;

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
        // A new view is built on every call and given this object as its data.
        ViewHomeModuleBlog view = new ViewHomeModuleBlog(context);
        view.setData(this);
        return view;
    }

    public String getByAuthorString(Context context) {
        return "by " + getAuthor(context);
    }

    /**
     * Falls back to the app_name string when author is null or empty.
     */
    public String getAuthor(Context context) {
        return TextUtils.isEmpty(author) ? context.getString(R.string.app_name) : author;
    }

}
