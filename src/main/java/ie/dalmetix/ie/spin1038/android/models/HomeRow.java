/*
 * Row of home modules. update puts the new module in place of every module whose type matches its
 * type ignoring case, and each one keeps its position. With no match the list is unchanged and
 * nothing is appended, and every stored module needs a non-null type.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

import java.util.ArrayList;
import java.util.List;

public class HomeRow extends DataObject {

    public List<HomeModule> homeModules = new ArrayList<>();

    public void update(HomeModule homeModule) {
        String type = homeModule.getType();
        for (int i = 0; i < homeModules.size(); i++) {
            if (homeModules.get(i).getType().equalsIgnoreCase(type)) {
                homeModules.remove(i);
                homeModules.add(i, homeModule);
            }
        }
    }
}
