package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file to create on the card: its 2-byte id, its size, and the PIN role that reading, writing
 * and deleting it need (0: none).
 */
public class XDJA_FILE implements Parcelable {
    /**
     * fid must stay 2 bytes, also when a caller assigns a new array. readByteArray on the other
     * side throws unless the lengths match.
     */
    public byte[] fid = new byte[2];
    public int length;
    public int readmask;
    public int writemask;
    public int deletemask;

    public XDJA_FILE() {
    }

    protected XDJA_FILE(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel. Moving one int on one side only would silently
        // shift every later value.
        dest.writeByteArray(fid);
        dest.writeInt(length);
        dest.writeInt(readmask);
        dest.writeInt(writemask);
        dest.writeInt(deletemask);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        in.readByteArray(fid);
        length = in.readInt();
        readmask = in.readInt();
        writemask = in.readInt();
        deletemask = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_FILE> CREATOR = new Creator<XDJA_FILE>() {
        @Override
        public XDJA_FILE createFromParcel(Parcel in) {
            return new XDJA_FILE(in);
        }

        @Override
        public XDJA_FILE[] newArray(int size) {
            return new XDJA_FILE[size];
        }
    };
}
