package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SM2 curve parameters: coefficients a and b, order n, prime p and base point (x, y).
 */
public class XDJA_SM2_PARAM implements Parcelable {
    /**
     * Each value is a 32-byte, 256-bit field element, and all six must arrive at exactly that
     * length.
     */
    public byte[] a = new byte[32];
    public byte[] b = new byte[32];
    public byte[] n = new byte[32];
    public byte[] p = new byte[32];
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];

    public XDJA_SM2_PARAM() {
    }

    protected XDJA_SM2_PARAM(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is a, b, n, p, x, y on both sides. The arrays are all the same size, so
        // swapping two would not throw and would only mix values.
        dest.writeByteArray(a);
        dest.writeByteArray(b);
        dest.writeByteArray(n);
        dest.writeByteArray(p);
        dest.writeByteArray(x);
        dest.writeByteArray(y);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        in.readByteArray(a);
        in.readByteArray(b);
        in.readByteArray(n);
        in.readByteArray(p);
        in.readByteArray(x);
        in.readByteArray(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_SM2_PARAM> CREATOR = new Creator<XDJA_SM2_PARAM>() {
        @Override
        public XDJA_SM2_PARAM createFromParcel(Parcel in) {
            return new XDJA_SM2_PARAM(in);
        }

        @Override
        public XDJA_SM2_PARAM[] newArray(int size) {
            return new XDJA_SM2_PARAM[size];
        }
    };
}
