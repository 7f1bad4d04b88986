package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device information of the security card: its 32-character id, the COS version, the card type
 * (512 is a card whose path comes from GetTFMountPath) and a reserved word.
 */
public class XDJA_DEVINFO implements Parcelable {
    /**
     * Both arrays must stay 32 bytes. readByteArray fills the existing array and throws when the
     * written length differs.
     */
    public byte[] cardid = new byte[32];
    public byte[] cosver = new byte[32];
    public int cardtype;
    public int reserve;

    public XDJA_DEVINFO() {
    }

    /**
     * Field initializers run before this body, so the arrays that readFromParcel fills already
     * exist.
     */
    protected XDJA_DEVINFO(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical in readFromParcel, because the Parcel carries no field names.
        dest.writeByteArray(cardid);
        dest.writeByteArray(cosver);
        dest.writeInt(cardtype);
        dest.writeInt(reserve);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        in.readByteArray(cardid);
        in.readByteArray(cosver);
        cardtype = in.readInt();
        reserve = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_DEVINFO> CREATOR = new Creator<XDJA_DEVINFO>() {
        @Override
        public XDJA_DEVINFO createFromParcel(Parcel in) {
            return new XDJA_DEVINFO(in);
        }

        @Override
        public XDJA_DEVINFO[] newArray(int size) {
            return new XDJA_DEVINFO[size];
        }
    };
}
