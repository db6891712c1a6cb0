/*
 * Holds one album's summary (bucket id, cover uri and path, per-kind counts, sizes and dates) and
 * passes it between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, because the parcel stores values by
 * position only. The public constructor sets the identifying fields, zeroes the counters and
 * creates three-slot size arrays, leaving coverPath, coverDate and parentPath null.
 */
package com.obtelin.photogallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreAlbum implements Parcelable {
    final long bucketId;
    final Uri uri;
    final long dateTaken;
    String path;
    final String name;
    long size;
    int count;
    String sizeStr;
    /**
     * A byte so it can go through Parcel.writeByte directly.
     */
    byte isFromSDCard;
    int photoCount, vidCount, gifCount;
    int mediaType;
    final String mimeType;
    final long dateModified;
    int orientation;
    String parentPath;
    /**
     * Three slots from the public constructor; the parcel constructor keeps whatever length was
     * written.
     */
    long[] sizeDetail;
    String[] sizeDetailStr;
    /**
     * Null unless assigned after construction; Parcel writes a null array and restores it as null.
     */
    String[] coverPath;
    long[] coverDate;

    MediaStoreAlbum(long bucketId, Uri uri, long dateTaken, String path, String name, long size, int count, byte isFromSDCard, int mediaType, String mimeType, long dateModified, int orientation) {
        this.bucketId = bucketId;
        this.uri = uri;
        this.dateTaken = dateTaken;
        this.path = path;
        this.name = name;
        this.size = size;
        this.count = count;
        sizeStr = "";
        this.isFromSDCard = isFromSDCard;
        photoCount = vidCount = gifCount = 0;
        this.mediaType = mediaType;
        sizeDetail = new long[3];
        sizeDetailStr = new String[3];
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.orientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads positionally in the exact order writeToParcel writes, so swapping two reads shifts
     * every field after them.
     */
    private MediaStoreAlbum(Parcel in) {
        bucketId = in.readLong();
        // Rebuilt from its string form; writeToParcel calls toString on uri, so uri must not be
        // null when parcelling.
        uri = Uri.parse(in.readString());
        dateTaken = in.readLong();
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        count = in.readInt();
        sizeStr = in.readString();
        isFromSDCard = in.readByte();
        photoCount = in.readInt();
        vidCount = in.readInt();
        gifCount = in.readInt();
        mediaType = in.readInt();
        sizeDetail = in.createLongArray();
        sizeDetailStr = in.createStringArray();
        coverPath = in.createStringArray();
        coverDate = in.createLongArray();
        mimeType = in.readString();
        dateModified = in.readLong();
        orientation = in.readInt();
        parentPath = in.readString();
    }

    /**
     * Used by the framework to rebuild single instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<MediaStoreAlbum> CREATOR =
            new Parcelable.Creator<MediaStoreAlbum>() {
                @Override
                public MediaStoreAlbum createFromParcel(Parcel parcel) {
                    return new MediaStoreAlbum(parcel);
                }

                @Override
                public MediaStoreAlbum[] newArray(int size) {
                    return new MediaStoreAlbum[size];
                }
            };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the wire format: mimeType, dateModified, orientation and parentPath come
        // after the arrays, matching the reading constructor rather than the field declarations.
        parcel.writeLong(bucketId);
        parcel.writeString(uri.toString());
        parcel.writeLong(dateTaken);
        parcel.writeString(path);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeInt(count);
        parcel.writeString(sizeStr);
        parcel.writeByte(isFromSDCard);
        parcel.writeInt(photoCount);
        parcel.writeInt(vidCount);
        parcel.writeInt(gifCount);
        parcel.writeInt(mediaType);
        parcel.writeLongArray(sizeDetail);
        parcel.writeStringArray(sizeDetailStr);
        parcel.writeStringArray(coverPath);
        parcel.writeLongArray(coverDate);
        parcel.writeString(mimeType);
        parcel.writeLong(dateModified);
        parcel.writeInt(orientation);
        parcel.writeString(parentPath);
    }
    @Override
    public String toString() {
        // Prints bucketId under the rowId label with path, date, size and count; the per-kind
        // counts and arrays are left out.
        return "MediaStoreData{" +
                "rowId=" + bucketId +
                ", uri=" + uri +
                ", path=" + path +
                ", dateTaken=" + dateTaken +
                ", Name=" + name +
                ", Size=" + size +
                ", Count=" + count + '}';
    }
}
