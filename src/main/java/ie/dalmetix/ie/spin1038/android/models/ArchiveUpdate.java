/*
 * Holds one archive entry read from JSON, with Gson filling archiveID from the key "id" and every
 * other field by its own name.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

public class ArchiveUpdate extends DataObject {

    @SerializedName("id")
    public String archiveID;
    public String presenter;
    public String showTitle;
    public long date;
    public String showID;

}
