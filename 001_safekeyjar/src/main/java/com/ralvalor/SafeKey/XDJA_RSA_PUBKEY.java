package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 1024-bit RSA public key: the modulus m (big-endian) and the public exponent e.
 */
public class XDJA_RSA_PUBKEY implements Parcelable {
    public int bits;
    /**
     * 128 bytes is 1024 bits. Another bits value does not resize m, and readByteArray still needs
     * 128 bytes from the sender.
     */
    public byte[] m = new byte[128];
    public int e;

    public XDJA_RSA_PUBKEY() {
    }

    protected XDJA_RSA_PUBKEY(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // bits, m, e: the same order readFromParcel uses.
        dest.writeInt(bits);
        dest.writeByteArray(m);
        dest.writeInt(e);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        bits = in.readInt();
        in.readByteArray(m);
        e = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_RSA_PUBKEY> CREATOR = new Creator<XDJA_RSA_PUBKEY>() {
        @Override
        public XDJA_RSA_PUBKEY createFromParcel(Parcel in) {
            return new XDJA_RSA_PUBKEY(in);
        }

        @Override
        public XDJA_RSA_PUBKEY[] newArray(int size) {
            return new XDJA_RSA_PUBKEY[size];
        }
    };
}
