/*
 * Parcelable holder for one photo file path and whether it is selected; the selection flag travels
 * with the path when the object is parceled.
 */
package jp.co.obbetec.mb050chatmodule.chat.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NTPhoto implements Parcelable {
    private String path;
    private boolean selected;

    public static final Parcelable.Creator<NTPhoto> CREATOR = new Parcelable.Creator<NTPhoto>() {
        @Override
        public NTPhoto createFromParcel(Parcel source) {
            return new NTPhoto(source);
        }

        @Override
        public NTPhoto[] newArray(int size) {
            return new NTPhoto[size];
        }
    };

    public NTPhoto(String path) {
        this.path = path;
        // New photos always start unselected.
        this.selected = false;
    }

    /**
     * Reads the path first, then the flag as one byte where any nonzero value means true, matching
     * writeToParcel.
     */
    public NTPhoto(Parcel parcel) {
        this.path = parcel.readString();
        this.selected = parcel.readByte() != 0;
    }

    public String getPath() {
        return path;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: path, then the flag as 1 or 0.
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
