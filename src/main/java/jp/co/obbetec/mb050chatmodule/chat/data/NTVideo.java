/*
 * Parcelable holder for one video file path together with its selection state, kept across
 * parceling.
 */
package jp.co.obbetec.mb050chatmodule.chat.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NTVideo implements Parcelable {
    private String path;
    private boolean selected;

    public static final Parcelable.Creator<NTVideo> CREATOR = new Parcelable.Creator<NTVideo>() {
        @Override
        public NTVideo createFromParcel(Parcel source) {
            return new NTVideo(source);
        }

        @Override
        public NTVideo[] newArray(int size) {
            return new NTVideo[size];
        }
    };

    public NTVideo(String path) {
        this.path = path;
        // A video is unselected until setSelected is called.
        this.selected = false;
    }

    /**
     * Reads in writeToParcel's order: path, then one byte for the flag, any nonzero value meaning
     * true.
     */
    public NTVideo(Parcel parcel) {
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
        // Path first, then the flag as a single 1 or 0 byte, as the Parcel constructor expects.
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
