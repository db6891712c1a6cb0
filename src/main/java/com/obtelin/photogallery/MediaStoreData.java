/*
 * Carries one media item, a photo, video, GIF or header row, between screens and saved state as a
 * Parcel. The loader fills every field once, and only orientation, path, name and pos can be
 * changed later. The uri goes into the Parcel as its string and is parsed back, with null kept as
 * null. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.obtelin.photogallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable media item: a photo (mediatype 1), video (2), GIF (3) or a group header row (4).
 * writeToParcel and the Parcel constructor must read and write fields in exactly the same order.
 */
public class MediaStoreData implements Parcelable {
    /**
     * Row id in the media store table the item came from; the loader also appends it to that
     * table's uri.
     */
    final long rowId;
    final Uri uri;
    final String mimeType;
    /**
     * Milliseconds; for rows with no DATE_TAKEN column the loader copies dateModified here, so
     * sorting on it still works.
     */
    final long dateTaken;
    /**
     * Milliseconds.
     */
    final long dateModified;
    /**
     * Not final, unlike most fields, so it can be changed after the item is built.
     */
    int orientation;
    String path;
    final int mediatype;
    String name;
    final long size;
    /**
     * Starts at 0 from the loader.
     */
    int pos;
    /**
     * The video duration already formatted, "" for photos, GIFs and headers.
     */
    final String vidLength;

    MediaStoreData(long rowId, Uri uri, String mimeType, long dateTaken, long dateModified, int orientation, String path, int mediatype, String name, long size, int pos, String vidLength) {
        this.rowId = rowId;
        this.uri = uri;
        this.mimeType = mimeType;
        this.dateTaken = dateTaken;
        this.dateModified = dateModified;
        this.orientation = orientation;
        this.path = path;
        this.mediatype = mediatype;
        this.name = name;
        this.size = size;
        this.pos = pos;
        this.vidLength = vidLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each read must match the matching write in writeToParcel, by type and position. A field
     * added to one method and not the other shifts every later field.
     */
    private MediaStoreData(Parcel in) {
        rowId = in.readLong();
        // Header rows have no uri.
        String uriString = in.readString();
        uri = uriString == null ? null : Uri.parse(uriString);
        mimeType = in.readString();
        dateTaken = in.readLong();
        dateModified = in.readLong();
        orientation = in.readInt();
        path = in.readString();
        mediatype = in.readInt();
        name = in.readString();
        size = in.readLong();
        pos = in.readInt();
        vidLength = in.readString();
    }

    public static final Parcelable.Creator<MediaStoreData> CREATOR =
            new Parcelable.Creator<MediaStoreData>() {
                @Override
                public MediaStoreData createFromParcel(Parcel parcel) {
                    return new MediaStoreData(parcel);
                }

                @Override
                public MediaStoreData[] newArray(int size) {
                    return new MediaStoreData[size];
                }
            };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(rowId);
        // A null uri is written as a null string, which readString returns as null, so header rows
        // survive the round trip.
        parcel.writeString(uri == null ? null : uri.toString());
        parcel.writeString(mimeType);
        parcel.writeLong(dateTaken);
        parcel.writeLong(dateModified);
        parcel.writeInt(orientation);
        parcel.writeString(path);
        parcel.writeInt(mediatype);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeInt(pos);
        parcel.writeString(vidLength);
    }
}
