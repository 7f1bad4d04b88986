package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SM2 public key: the point (x, y), 32 bytes each.
 */
public class XDJA_SM2_PUBKEY implements Parcelable {
    /**
     * x and y are 32 bytes each. Being the same size, a swapped read order would go unnoticed.
     */
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];

    public XDJA_SM2_PUBKEY() {
    }

    protected XDJA_SM2_PUBKEY(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(x);
        dest.writeByteArray(y);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        // x before y, as written.
        in.readByteArray(x);
        in.readByteArray(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_SM2_PUBKEY> CREATOR = new Creator<XDJA_SM2_PUBKEY>() {
        @Override
        public XDJA_SM2_PUBKEY createFromParcel(Parcel in) {
            return new XDJA_SM2_PUBKEY(in);
        }

        @Override
        public XDJA_SM2_PUBKEY[] newArray(int size) {
            return new XDJA_SM2_PUBKEY[size];
        }
    };
}
