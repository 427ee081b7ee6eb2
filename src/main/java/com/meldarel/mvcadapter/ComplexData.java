/*
 * Wraps any value, usually an action's argument array, so it can travel in a Bundle as a
 * Parcelable. writeToParcel writes it with writeValue and CREATOR reads it back with readValue,
 * using one static class loader that setClassLoader sets for all instances. toString joins array
 * elements for logging.
 */
package com.meldarel.mvcadapter;

import android.os.Parcel;
import android.os.Parcelable;

class ComplexData implements Parcelable {

	private Object object;
	/**
	 * Static, so one loader serves every read; it stays null until setClassLoader is called, as
	 * MVCCreator(Context) does.
	 */
	private static ClassLoader classLoader;

	public ComplexData(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Example: the array {"a", 1} builds ", a, 1" and substring(2) gives "a, 1". A null value, a
	 * non-array value or an empty array gives an empty string.
	 */
	@Override
	public String toString() {
		String str = "";
		if (object != null && object.getClass().isArray()) {
			Object[] objs = (Object[]) object;
			if (objs.length > 0) {
				for (Object obj : objs) {
					str += ", ";
					str += String.valueOf(obj);
				}
				str = str.substring(2);
			}
		}
		return str;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(object);
	}
	public static final Parcelable.Creator<ComplexData> CREATOR = new Parcelable.Creator<ComplexData>() {
		@Override
		public ComplexData createFromParcel(Parcel source) {
			// Pairs with writeValue in writeToParcel, and reads with the shared classLoader.
			return new ComplexData(source.readValue(classLoader));
		}

		@Override
		public ComplexData[] newArray(int size) {
			return new ComplexData[size];
		}
	};

	public static void setClassLoader(ClassLoader classLoader) {
		ComplexData.classLoader = classLoader;
	}
}
