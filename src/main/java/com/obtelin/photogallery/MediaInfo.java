package com.obtelin.photogallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the details dialog: a caption's string resource and its value. The Parcel
 * constructor reads the fields in the order writeToParcel writes them.
 */
public class MediaInfo implements Parcelable {
    /**
     * A string resource id, resolved only when the row is bound, so the caption follows the
     * current locale.
     */
    final int title;
    final String value;

    MediaInfo(int title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private MediaInfo(Parcel in) {
        title = in.readInt();
        value = in.readString();
    }

    public static final Parcelable.Creator<MediaInfo> CREATOR =
            new Parcelable.Creator<MediaInfo>() {
                @Override
                public MediaInfo createFromParcel(Parcel parcel) {
                    return new MediaInfo(parcel);
                }

                @Override
                public MediaInfo[] newArray(int size) {
                    return new MediaInfo[size];
                }
            };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The int goes before the string because the Parcel constructor reads an int and then a
        // string; swapping the two writes garbles every restored row.
        parcel.writeInt(title);
        parcel.writeString(value);
    }
}
