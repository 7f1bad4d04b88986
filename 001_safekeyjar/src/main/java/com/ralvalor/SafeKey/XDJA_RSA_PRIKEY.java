package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 1024-bit RSA private key in CRT form: primes p and q, exponents dp and dq, and the
 * coefficient ce (q^-1 mod p), each big-endian.
 */
public class XDJA_RSA_PRIKEY implements Parcelable {
    public int bits;
    /**
     * Each part is 64 bytes, half the 128-byte modulus of a 1024-bit key. The sender's arrays must
     * be that length, or readByteArray throws.
     */
    public byte[] p = new byte[64];
    public byte[] q = new byte[64];
    public byte[] dp = new byte[64];
    public byte[] dq = new byte[64];
    public byte[] ce = new byte[64];

    public XDJA_RSA_PRIKEY() {
    }

    protected XDJA_RSA_PRIKEY(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // bits goes first on both sides. It is carried as written and never checked against the
        // array sizes.
        dest.writeInt(bits);
        dest.writeByteArray(p);
        dest.writeByteArray(q);
        dest.writeByteArray(dp);
        dest.writeByteArray(dq);
        dest.writeByteArray(ce);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        bits = in.readInt();
        in.readByteArray(p);
        in.readByteArray(q);
        in.readByteArray(dp);
        in.readByteArray(dq);
        in.readByteArray(ce);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_RSA_PRIKEY> CREATOR = new Creator<XDJA_RSA_PRIKEY>() {
        @Override
        public XDJA_RSA_PRIKEY createFromParcel(Parcel in) {
            return new XDJA_RSA_PRIKEY(in);
        }

        @Override
        public XDJA_RSA_PRIKEY[] newArray(int size) {
            return new XDJA_RSA_PRIKEY[size];
        }
    };
}
