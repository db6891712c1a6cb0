/*
 * Holds one settings row: a label, a setting_type that RecyclerAdapterSetting uses as the view
 * type, and a checked byte stored as 1 or 0. As a Parcelable, it can be put into a Bundle or
 * Intent. The fields are written and read back in the same order: string, int, byte.
 */
package com.obtelin.photogallery;

import android.os.Parcel;
import android.os.Parcelable;

public class Setting implements Parcelable {
    String header;
    int setting_type;
    byte checked;

    Setting(String header, int setting_type, byte checked) {
        this.header = header;
        this.setting_type = setting_type;
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match the write order in writeToParcel, or the fields are read into the
     * wrong slots.
     */
    private Setting(Parcel in) {
        header = in.readString();
        setting_type = in.readInt();
        checked = in.readByte();
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(header);
        parcel.writeInt(setting_type);
        parcel.writeByte(checked);
    }
}
