/*
 * Shows a string in a TextView with only the first occurrence of a substring drawn in a loaded
 * font; an empty or absent substring leaves the text unstyled.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.TextView;

import com.zendenia.internal.tools.Font;

import ie.dalmetix.ie.spin1038.android.customUI.CustomTypefaceSpan;

public class SpannableStringHelper {

    public static void setFontSpannableString(Context context, TextView view, int fontID, String fullString, String subString) {

        Spannable spannable = new SpannableString(fullString);

        if(!TextUtils.isEmpty(subString) && fullString.contains(subString)){
            int start = fullString.indexOf(subString);
            int end = subString.length() + start;

            // Example: "Now Playing" with "Playing" gives start 4 and end 11. Inclusive-inclusive
            // lets text inserted at either edge take the font too.
            spannable.setSpan(new CustomTypefaceSpan("", Font.load(context, fontID).typeface), start, end,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        view.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
