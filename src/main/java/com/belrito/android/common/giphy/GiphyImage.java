/*
 * Holds one image rendition: its URL, pixel width and height, and byte size, read through getters.
 * It is Parcelable, and its only constructor is private and reads from a Parcel, so CREATOR is the
 * way to build one from a parcel.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

public class GiphyImage implements Parcelable {
  private String url;
  private int width;
  private int height;
  private int byteSize;

  public int getHeight() {
    return height;
  }

  public int getByteSize() {
    return byteSize;
  }

  public String getUrl() {
    return url;
  }

  public int getWidth() {
    return width;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The field order here must match the Parcel constructor exactly, because the parcel stores
   * values in sequence without names.
   */
  @Override public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(url);
    parcel.writeInt(width);
    parcel.writeInt(height);
    parcel.writeInt(byteSize);
  }

  private GiphyImage(Parcel in) {
    url = in.readString();
    width = in.readInt();
    height = in.readInt();
    byteSize = in.readInt();
  }

  public static final Creator<GiphyImage> CREATOR = new Creator<GiphyImage>() {
    @Override public GiphyImage createFromParcel(Parcel in) {
      return new GiphyImage(in);
    }

    @Override public GiphyImage[] newArray(int size) {
      return new GiphyImage[size];
    }
  };
}
