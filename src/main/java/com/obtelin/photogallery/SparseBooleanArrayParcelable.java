/*
 * Lets a SparseBooleanArray of selections go into a Parcel. It writes the entry count, then each
 * key as an int and each value as one byte, 1 for true and 0 for false. CREATOR reads the same
 * layout back into a new instance, entry by entry.
 */
package com.obtelin.photogallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A selection set that survives saved state: the size, then each key and value.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public SparseBooleanArrayParcelable() {
        super();
    }

    /**
     * Copies every key and value of source, so later changes to source do not show here.
     */
    public SparseBooleanArrayParcelable(SparseBooleanArray source) {
        super();
        for (int i = 0; i < source.size(); i++) {
            put(source.keyAt(i), source.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {
                @Override
                public SparseBooleanArrayParcelable createFromParcel(Parcel parcel) {
                    SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
                    // The count comes first, so the loop knows how many key and byte pairs follow.
                    int size = parcel.readInt();
                    for (int i = 0; i < size; i++) {
                        // Any nonzero byte reads as true, which matches the 1 written for true.
                        array.put(parcel.readInt(), parcel.readByte() != 0);
                    }
                    return array;
                }

                @Override
                public SparseBooleanArrayParcelable[] newArray(int size) {
                    return new SparseBooleanArrayParcelable[size];
                }
            };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // keyAt and valueAt go by index in ascending key order, so pairs are written sorted by
        // key.
        parcel.writeInt(size());
        for (int i = 0; i < size(); i++) {
            parcel.writeInt(keyAt(i));
            parcel.writeByte((byte) (valueAt(i) ? 1 : 0));
        }
    }
}
