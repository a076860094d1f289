/*
 * Contract for home screen modules: each one carries a type string and builds its own view.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.content.Context;

import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModule;

public interface HomeModule {

    ViewHomeModule getModuleView(Context context);
    String getType();
    void setType(String type);

}
