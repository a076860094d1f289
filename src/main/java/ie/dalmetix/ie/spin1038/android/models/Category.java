/*
 * Category data read from JSON, with "id" mapped to categoryID, that can travel in a Parcel.
 * Parcel strings are read back by position, so writeToParcel and CREATOR must keep the same order:
 * categoryID, parentCategory, type. order is not written, so a category rebuilt from a parcel has
 * order 0.
 */
package ie.dalmetix.ie.spin1038.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zendenia.internal.models.DataObject;

public class Category extends DataObject {
	@SerializedName("id")
	public String categoryID;
	public String parentCategory;
	public String type;
	public int order;

	public Category() {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(categoryID);
		dest.writeString(parentCategory);
		dest.writeString(type);
	}

	/**
	 * True only when parentCategory equals "All" ignoring case, so "ALL" or "all" also match; null
	 * or empty gives false.
	 */
	public boolean isAll() {
		return !TextUtils.isEmpty(parentCategory) && parentCategory
				.equalsIgnoreCase("All");
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public final Category createFromParcel(Parcel source) {
			Category category = new Category();
			category.categoryID = source.readString();
			category.parentCategory = source.readString();
			category.type = source.readString();
			return category;
		}

		@Override
		public final Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
