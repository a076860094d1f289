/*
 * Gives model subclasses JSON conversion through shared Gson instances and makes them Parcelable
 * by writing their JSON. writeToParcel writes the JSON and then the runtime class name. CREATOR
 * reads both in that order and asks Gson to rebuild an object of that class, so the two methods
 * must stay in step.
 */
package com.zendenia.internal.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
* Common base class for objects that are serialized to JSON and passed as Parcelables.
*/
public abstract class DataObject implements Parcelable
{
	private static final transient Type mapType 		= new TypeToken<Map<String, Object>>() {}.getType();
	private static final transient Gson gson 			= new Gson();
	private static final transient Gson prettyGson;

	static {
		prettyGson = new GsonBuilder().setPrettyPrinting().create();
	}

	public Map<String, Object> dictionary() {
		// Goes through a JSON tree so nested objects come back as maps, lists and primitives; Gson
		// reads numbers into Object as Double, so an int field 3 comes back as 3.0.
		return gson.fromJson(this.toJsonElement(), mapType);
	}

	public ContentValues contentValues() {
		return new ContentValues();
	}

	public JsonElement toJsonElement() {
		return gson.toJsonTree(this, getClass());
	}

	public String getJsonString() {
		return gson.toJson(this);
	}

	public String toJsonString() {
		return getJsonString();
	}

	/**
	 * Unlike getJsonString, which is compact, this returns indented JSON.
	 */
	public String toString() {
		return prettyGson.toJson(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order matters: CREATOR reads the JSON first and the class name second.
		dest.writeString(getJsonString());
		dest.writeString(getClass().getName());
	}

	public static final Creator<DataObject> CREATOR = new Creator<DataObject>() {

		@Override
		public DataObject createFromParcel(Parcel source) {

			String json = source.readString();
			String className = source.readString();

			Class type;
			try {
				// The stored class name lets Gson rebuild the concrete subclass; if that class
				// cannot be found, DataObject itself is used as the type.
				type = Class.forName(className);
			} catch (ClassNotFoundException e) {
				type = DataObject.class;
			}

			return (DataObject) gson.fromJson(json, type);
		}

		@Override
		public DataObject[] newArray(int size) {
			return new DataObject[size];
		}
	};
}
