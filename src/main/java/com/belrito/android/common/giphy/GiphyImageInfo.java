/*
 * Holds one GIF entry: its type, id, title, original URL, a set of image renditions and a sound
 * flag, with getters only for the URL and the renditions. As a Parcelable, it writes the strings,
 * the nested GiphyImageInfoList and the flag in one fixed order, and the Parcel constructor reads
 * them back in that same order.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

public class GiphyImageInfo implements Parcelable {
  private String type;
  private String id;
  private String title;
  private String originalUrl;
  private GiphyImageInfoList images;
  private boolean hasSound;

  public GiphyImageInfoList getImages() {
    return images;
  }

  public String getOriginalUrl() {
    return originalUrl;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(type);
    parcel.writeString(id);
    parcel.writeString(title);
    parcel.writeString(originalUrl);
    parcel.writeParcelable(images, i);
    // The flag is written as a byte, 1 or 0, and any non-zero byte reads back as true.
    parcel.writeByte((byte) (hasSound ? 1 : 0));
  }

  private GiphyImageInfo(Parcel in) {
    type = in.readString();
    id = in.readString();
    title = in.readString();
    originalUrl = in.readString();
    // The nested class's loader is passed so its CREATOR can be found; a null images field is
    // written as null and read back as null.
    images = in.readParcelable(
        GiphyImageInfoList.class.getClassLoader());
    hasSound = in.readByte() != 0;
  }

  public static final Creator<GiphyImageInfo> CREATOR = new Creator<GiphyImageInfo>() {
    @Override public GiphyImageInfo createFromParcel(Parcel in) {
      return new GiphyImageInfo(in);
    }

    @Override public GiphyImageInfo[] newArray(int size) {
      return new GiphyImageInfo[size];
    }
  };
}
