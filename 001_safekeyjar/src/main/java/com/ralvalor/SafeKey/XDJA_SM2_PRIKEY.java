package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SM2 private key: the scalar d, 32 bytes.
 */
public class XDJA_SM2_PRIKEY implements Parcelable {
    /**
     * This is the only field. readByteArray throws unless the sender's d is also 32 bytes.
     */
    public byte[] d = new byte[32];

    public XDJA_SM2_PRIKEY() {
    }

    protected XDJA_SM2_PRIKEY(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(d);
    }

    /** Fills this object in place, as the binder does for an out parameter. */
    public void readFromParcel(Parcel in) {
        // Fills d in place, so any holder of this array sees the new scalar.
        in.readByteArray(d);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XDJA_SM2_PRIKEY> CREATOR = new Creator<XDJA_SM2_PRIKEY>() {
        @Override
        public XDJA_SM2_PRIKEY createFromParcel(Parcel in) {
            return new XDJA_SM2_PRIKEY(in);
        }

        @Override
        public XDJA_SM2_PRIKEY[] newArray(int size) {
            return new XDJA_SM2_PRIKEY[size];
        }
    };
}
