/*
 * Stream entry that also serves as a home module: its module type lives in viewType, read and
 * written through getType and setType, and getModuleView returns null instead of building a view.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;

public class Bulletin extends Stream implements HomeModule {

    public String smallImageUrl;
    public String largeImageUrl;
    public String description;
    public String viewType;

    @Override
    public ViewHomeModule getModuleView(Context context) {
        return null;
    }

    @Override
    public String getType() {
        return viewType;
    }

    @Override
    public void setType(String type) {
        this.viewType = type;
    }

}
