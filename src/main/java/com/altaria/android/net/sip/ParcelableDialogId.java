/*
 * Wraps a three-part dialog key so it can cross process boundaries in a Parcel. writeToParcel
 * writes the primary, secondary and tertiary parts as three strings, and CREATOR reads them back
 * in the same order into a new key, so both sides must keep that order. equals, hashCode and
 * toString defer to the wrapped key.
 */
package com.altaria.android.net.sip;

import android.os.Parcel;
import android.os.Parcelable;

import sip.core.CompositeKey;

public class ParcelableDialogId implements Parcelable
{
    public static final Creator<ParcelableDialogId> CREATOR = new Creator<ParcelableDialogId>()
    {
        @Override
        public ParcelableDialogId createFromParcel(Parcel source)
        {
            // The package-private constructor leaves dialogId unset so it can be filled from the
            // parcel here.
            final ParcelableDialogId did = new ParcelableDialogId();
            did.dialogId = new CompositeKey(
                            source.readString(),
                            source.readString(),
                            source.readString());
            return did;
        }

        @Override
        public ParcelableDialogId[] newArray(int size)
        {
            return new ParcelableDialogId[size];
        }
    };

    /**
     * Dialog ID. Value is CompositeKey object
     */
    private CompositeKey dialogId;

    public ParcelableDialogId(CompositeKey dialogId)
    {
        this.dialogId = dialogId;
    }

    ParcelableDialogId()
    {
    }

    public CompositeKey getDialogId()
    {
    	return dialogId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        else if (!(o instanceof ParcelableDialogId))
        {
            return false;
        }
        else if (o == this)
        {
            return true;
        }

        // Equality and hashCode both come from dialogId, so two wrappers of equal keys compare
        // equal and hash alike.
        return this.dialogId.equals(((ParcelableDialogId)o).dialogId);
    }

    @Override
    public int hashCode()
    {
        return dialogId.hashCode();
    }

    @Override
    public String toString()
    {
        return dialogId.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // If any getter throws, the catch writes three nulls, so the record still holds exactly
        // three strings and createFromParcel stays aligned with the data that follows.
        try
        {
            dest.writeString(this.dialogId.getPrimary());
            dest.writeString(this.dialogId.getSecondary());
            dest.writeString(this.dialogId.getTertiary());
        }
        catch (Exception e)
        {
            // write empty values if the key cannot be read
            dest.writeString(null);
            dest.writeString(null);
            dest.writeString(null);
        }
    }
}
