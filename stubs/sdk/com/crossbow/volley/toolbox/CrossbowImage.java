// Small working replacement for the Crossbow image loader, written for this project from its callers.
package com.crossbow.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads one image url into an ImageView through Crossbow's queue. Set the fields (or call the
 * same-named methods), then call into(view).
 */
public class CrossbowImage {

    /** The pending load of each view; a new load for a view cancels the earlier one. */
    public static final Map<ImageView, CrossbowImage> propertiesMap = new WeakHashMap<>();

    public String url;
    public int fade;
    public int errorRes;
    public boolean dontScale;
    public boolean dontClear;
    public ImageView.ScaleType scaleType;

    private final Context context;
    private ImageRequest request;

    private CrossbowImage(Context context) {
        this.context = context;
    }

    public static CrossbowImage from(Context context) {
        return new CrossbowImage(context);
    }

    public CrossbowImage url(String url) {
        this.url = url;
        return this;
    }

    public CrossbowImage fade(int fade) {
        this.fade = fade;
        return this;
    }

    public CrossbowImage dontClear() {
        this.dontClear = true;
        return this;
    }

    public void cancelRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    public void into(final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CrossbowImage earlier = propertiesMap.remove(view);
        if (earlier != null) {
            earlier.cancelRequest();
        }
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        if (!dontClear) {
            view.setImageDrawable(null);
        }
        int maxWidth = dontScale ? 0 : view.getWidth();
        int maxHeight = dontScale ? 0 : view.getHeight();
        request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                propertiesMap.remove(view);
                view.setImageBitmap(bitmap);
                if (fade > 0) {
                    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(fade);
                    view.startAnimation(animation);
                }
            }
        }, maxWidth, maxHeight, view.getScaleType(), Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                propertiesMap.remove(view);
                if (errorRes != 0) {
                    view.setImageResource(errorRes);
                }
            }
        });
        propertiesMap.put(view, this);
        Crossbow.get(context).addToQueue(request);
    }
}
