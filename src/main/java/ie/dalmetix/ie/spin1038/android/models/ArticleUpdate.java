/*
 * Plain data holder that links an article to its parent category, subcategory and show.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

public class ArticleUpdate extends DataObject {

    public String articleID;
    public String parentCategory;
    public String showID;
    public String subCategory;

}
