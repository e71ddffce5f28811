/*
 * Groups four renditions of one GIF as GiphyImage objects, and only the original and its still
 * frame have getters. Parcelling writes the four nested images in field order, and the Parcel
 * constructor reads them back in that same order.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GiphyImageInfoList implements Parcelable {
  /**
   * Gson's SerializedName maps JSON keys that differ from the field names, such as 480w_still,
   * which cannot be a Java identifier; the original field needs no mapping because its key
   * matches.
   */
  @SerializedName("original_still") private GiphyImage originalStill;
  private GiphyImage original;
  @SerializedName("fixed_width_downsampled") private GiphyImage fixedWidthDownsampled;
  @SerializedName("480w_still") private GiphyImage still480w;

  public GiphyImage getOriginal() {
    return original;
  }

  public GiphyImage getOriginalStill() {
    return originalStill;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Any of the four may be null, which writeParcelable records and readParcelable returns as null,
   * so these four calls must stay in the constructor's order.
   */
  @Override public void writeToParcel(Parcel parcel, int i) {
    parcel.writeParcelable(originalStill, i);
    parcel.writeParcelable(original, i);
    parcel.writeParcelable(fixedWidthDownsampled, i);
    parcel.writeParcelable(still480w, i);
  }

  private GiphyImageInfoList(Parcel in) {
    originalStill = in.readParcelable(
        GiphyImage.class.getClassLoader());
    original = in.readParcelable(
        GiphyImage.class.getClassLoader());
    fixedWidthDownsampled = in.readParcelable(
        GiphyImage.class.getClassLoader());
    still480w = in.readParcelable(
        GiphyImage.class.getClassLoader());
  }

  public static final Creator<GiphyImageInfoList> CREATOR = new Creator<GiphyImageInfoList>() {
    @Override public GiphyImageInfoList createFromParcel(Parcel in) {
      return new GiphyImageInfoList(in);
    }

    @Override public GiphyImageInfoList[] newArray(int size) {
      return new GiphyImageInfoList[size];
    }
  };
}
