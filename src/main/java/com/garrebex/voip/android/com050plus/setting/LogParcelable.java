/*
 * Moves a message string, two flags and two times between parcel form and a settings handler.
 * writeToParcel and the Parcel constructor must keep the same order: string, two ints, two longs.
 * saveTo and loadFrom map the same five values to settings keys.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Parcel;
import android.os.Parcelable;

import app.voip.bridge.ImsSettingsHandler;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

/**
 * Parcelable data kept in the settings:
 * a string, 2 flags and 2 times
 */
public class LogParcelable implements Parcelable {

    private String message;
    private boolean flagOne;
    private boolean flagTwo;
    private long timeOne;
    private long timeTwo;

    public LogParcelable(Parcel parcel) {
        message = parcel.readString();
        // Flags travel as ints, and only 1 reads back as true.
        flagOne = parcel.readInt() == 1 ? true : false;
        flagTwo = parcel.readInt() == 1 ? true : false;
        timeOne = parcel.readLong();
        timeTwo = parcel.readLong();
    }

    /**
     * Leaves the message null, flags false and times 0 until loadFrom fills them.
     */
    public LogParcelable() {
    }

    public void saveTo(ImsSettingsHandler setting) {
        // The message goes under its own group and id; the other four values use
        // ImsConstants.LABEL with PrefKeys.
        setting.setString("beagle", 1114113, message);
        setting.setBoolean(ImsConstants.LABEL, PrefKeys.FLAG_ONE, flagOne);
        setting.setBoolean(ImsConstants.LABEL, PrefKeys.FLAG_TWO, flagTwo);
        setting.setLong(ImsConstants.LABEL, PrefKeys.TIME_ONE, timeOne);
        setting.setLong(ImsConstants.LABEL, PrefKeys.TIME_TWO, timeTwo);
    }

    public void loadFrom(ImsSettingsHandler setting) {
        message = setting.getStringValue("beagle", 1114113);
        flagOne = setting.getBoolean(ImsConstants.LABEL, PrefKeys.FLAG_ONE);
        flagTwo = setting.getBoolean(ImsConstants.LABEL, PrefKeys.FLAG_TWO);
        timeOne = setting.getLongValue(ImsConstants.LABEL, PrefKeys.TIME_ONE);
        timeTwo = setting.getLongValue(ImsConstants.LABEL, PrefKeys.TIME_TWO);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(message);
        out.writeInt(flagOne ? 1 : 0);
        out.writeInt(flagTwo ? 1 : 0);
        out.writeLong(timeOne);
        out.writeLong(timeTwo);
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<LogParcelable> CREATOR = new Parcelable.Creator<LogParcelable>() {
        public LogParcelable createFromParcel(Parcel in) {
            return new LogParcelable(in);
        }

        public LogParcelable[] newArray(int size) {
            return new LogParcelable[size];
        }
    };
}
