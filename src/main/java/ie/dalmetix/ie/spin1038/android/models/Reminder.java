/*
 * Show reminder whose identity rests on time alone: equals ignores showID, so two reminders at the
 * same time match.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

public class Reminder extends DataObject {

    public String showID;
    public long time;

    public Reminder() {

    }

    public Reminder(String showID, long time) {
        this.showID = showID;
        this.time = time;
    }

    @Override
    public int hashCode() {
        // Hash is time divided by 1000 and truncated, so 90500 gives 90, and equal times always
        // give equal hashes.
        return (int)(time / 1000);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Reminder))
            return false;

        return ((Reminder) o).time == this.time;
    }
}
