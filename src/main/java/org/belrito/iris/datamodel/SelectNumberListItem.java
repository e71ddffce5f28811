/*
 * Pairs a number with its type string and makes the pair Parcelable, so it can travel in Android
 * intents or bundles; CREATOR rebuilds items from a parcel.
 */
package org.belrito.iris.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pojo class which handles the field of select Number activity list
 */
public class SelectNumberListItem implements Parcelable {

	private String type;
	private String number;

	public SelectNumberListItem(String type, String number) {
		super();
		this.type = type;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public static final Creator<SelectNumberListItem> CREATOR = new Creator<SelectNumberListItem>() {

		@Override
		public SelectNumberListItem createFromParcel(Parcel source) {
			return new SelectNumberListItem(source);
		}

		@Override
		public SelectNumberListItem[] newArray(int size) {
			return new SelectNumberListItem[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(number);

	}
	
	/**
	 * Must read the fields in the same order writeToParcel writes them, type before number, or the
	 * two strings come back swapped.
	 */
	protected SelectNumberListItem(Parcel p) {
		type = p.readString();
		number = p.readString();
	}
}
