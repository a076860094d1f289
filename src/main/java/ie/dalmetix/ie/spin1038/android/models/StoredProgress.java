/*
 * Saved playback position for a stream part. Equality and hash both come from streamID, so date
 * and progress do not affect matching, and streamID must be non-null.
 */
package ie.dalmetix.ie.spin1038.android.models;

import com.zendenia.internal.models.DataObject;

public class StoredProgress extends DataObject {
	public long date;
	public long progressMS;
	public String streamID;
	public String partID;
	public long currentPartDurationMS;

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof StoredProgress && ((StoredProgress)o).hashCode() == this.hashCode();
	}

	@Override
	public int hashCode() {
		return streamID.hashCode();
	}
}
