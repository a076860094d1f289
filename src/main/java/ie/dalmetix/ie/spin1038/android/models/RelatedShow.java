/*
 * Title and id of a show, as listed in a blog post's related shows.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

public class RelatedShow extends DataObject {

    public String title;
    public String id;

}
