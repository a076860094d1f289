package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModulePodcast;

/**
 * The home podcast tile: a Podcast whose inherited type field holds the module type.
 */
public class HomeModulePodcast extends Podcast implements HomeModule {

    @Override
    public ViewHomeModule getModuleView(Context context) {
        ViewHomeModulePodcast view = new ViewHomeModulePodcast(context);
        view.setData(this);
        return view;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

}
