/*
 * A single playable part of a Stream with a remote URL and an optional local copy. getStreamUrl
 * prefers the local path whenever it is non-empty, so a local copy, once set, wins over the remote
 * URL.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

public class StreamPart extends DataObject {
    @SerializedName("id") public String partID;
    public long date;
    public String readableDate;
    public String title;
    private String url;
    private String localURL;

    public String getStreamUrl() {
        return !TextUtils.isEmpty(localURL) ? localURL : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocalUrl(String localUrl) {
        this.localURL = localUrl;
    }
}
