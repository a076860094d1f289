/*
 * Each constructor ends in init, which applies the typeface that Font.load returns for the
 * font_normal string resource.
 */
package com.zendenia.internal.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zendenia.internal.tools.Font;

import ie.dalmetix.ie.spin1038.android.R;

/**
 * TextView in the app's normal font.
 */
public class FontTextView extends TextView
{
    public FontTextView(Context context)
    {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Skipped when isInEditMode reports a layout-editor preview, so the font is only loaded in
        // the running app.
        if (!isInEditMode()) setTypeface(Font.load(getContext(), R.string.font_normal).typeface);
    }
}
