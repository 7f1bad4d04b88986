/*
 * STAND-IN: the content provider of the service app com.ralvalor.safekeyservice, authority
 * com.ralvalor.safekeyservice.SafeKeyProvider. The real app cannot be had here; this one serves
 * one SimulatedCard, through the binder that GetSafeKeyBinder hands out and through the Bundle
 * calls, with the names and keys that the library's callers send and read.
 */
package com.ralvalor.safekeyservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import java.util.Arrays;

/**
 * Answers ContentProvider.call requests by method name. Each case other than "GetSafeKeyBinder"
 * reads its arguments from the extras under fixed keys and sizes output buffers from those
 * arguments or from fixed lengths. It then calls the same-named method on one process-wide
 * SimulatedCard and returns a Bundle holding the outputs plus the card's int result under "ret".
 * An unknown name gives null. "GetSafeKeyBinder" returns a Binder that forwards every transaction
 * to the card's onTransact, or an empty Bundle when binderEnabled is false. Because the card is
 * static, every provider object and both routes share its handles, PINs, files and keys.
 */
public class SafeKeyProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ralvalor.safekeyservice.SafeKeyProvider";

    /** Setting: false makes GetSafeKeyBinder answer with no binder, as an older service does. */
    public static boolean binderEnabled = true;

    /** The one card, kept as long as the process, whichever provider object serves it. */
    private static final SimulatedCard card = new SimulatedCard();

    /**
     * The card's binder as another process sees it: it hides its local interface, so every call
     * goes through Parcels as between two apps.
     */
    private final IBinder remoteBinder = new Binder() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return card.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    private static byte[] copy(byte[] b) {
        return b == null ? null : b.clone();
    }

    private static byte[] buffer(int size) {
        return new byte[Math.max(size, 0)];
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (extras == null) extras = new Bundle();
        extras.setClassLoader(XDJA_FILE.class.getClassLoader());
        Bundle r = new Bundle();
        long h = extras.getLong("handle");
        byte[] fid = extras.getByteArray("fid");
        byte[] dataIn = extras.getByteArray("dataIn");
        int inLen = extras.getInt("inLen");
        int flag = extras.getInt("flag");
        byte[] out;
        byte[] iv;
        int[] len = new int[1];
        int ret;
        switch (method) {
            case "GetSafeKeyBinder":
                if (binderEnabled) r.putBinder("Binder", remoteBinder);
                return r;
            case "EnumDev":
                ret = card.EnumDev(extras.getInt("devType"), len);
                r.putIntArray("devNum", len);
                break;
            case "OpenDev":
            case "OpenDevByNameEx": {
                long[] handle = new long[1];
                ret = method.equals("OpenDev") ? card.OpenDev(extras.getInt("index"), handle)
                        : card.OpenDevByNameEx(extras.getByteArray("packagePath"), handle);
                r.putLongArray("hHandle", handle);
                break;
            }
            case "CloseDev":
                ret = card.CloseDev(h);
                break;
            case "LockDev":
                ret = card.LockDev(h);
                break;
            case "UnlockDev":
                ret = card.UnlockDev(h);
                break;
            case "GetVersion":
                out = buffer(20);
                ret = card.GetVersion(out, len);
                r.putByteArray("version", out);
                r.putIntArray("ver_len", len);
                break;
            case "Transmit": {
                byte[] reply = extras.getByteArray("dataOut");
                out = buffer(reply == null ? 0 : reply.length);
                int[] outLen = extras.getIntArray("outLen");
                len = outLen == null ? len : outLen.clone();
                ret = card.Transmit(h, extras.getByteArray("cmd"), extras.getInt("cmdLen"), out, len);
                r.putByteArray("dataOut", out);
                r.putIntArray("outLen", len);
                break;
            }
            case "GetDevInfo": {
                XDJA_DEVINFO info = new XDJA_DEVINFO();
                ret = card.GetDevInfo(h, info);
                r.putByteArray("cardid", info.cardid);
                r.putByteArray("cosver", info.cosver);
                r.putInt("cardtype", info.cardtype);
                r.putInt("reserve", info.reserve);
                break;
            }
            case "ActivateCard":
                ret = card.ActivateCard(h, extras.getByteArray("param"), extras.getInt("paramLen"));
                break;
            case "ActivateCardByURL":
                ret = card.ActivateCardByURL(h, extras.getString("url"));
                break;
            case "GetActivateState":
                ret = card.GetActivateState(h);
                break;
            case "ChangePIN":
                ret = card.ChangePIN(h, extras.getInt("pinRole"), extras.getByteArray("oldPin"), extras.getInt("oldLen"),
                        extras.getByteArray("newPin"), extras.getInt("newLen"));
                break;
            case "GetPinTryCount":
                ret = card.GetPinTryCount(h, extras.getInt("pinRole"));
                break;
            case "VerifyPIN":
                ret = card.VerifyPIN(h, extras.getInt("pinRole"), extras.getByteArray("pin"), extras.getInt("pinLen"));
                break;
            case "ReloadPIN":
                ret = card.ReloadPIN(h, extras.getInt("pinRole"), extras.getByteArray("key"), extras.getInt("keyLen"),
                        extras.getByteArray("newPin"), extras.getInt("newLen"));
                break;
            case "CreateFile":
                ret = card.CreateFile(h, (XDJA_FILE) extras.getParcelable("file"));
                break;
            case "SelectFile":
                ret = card.SelectFile(h, fid);
                break;
            case "DeleteFile":
                ret = card.DeleteFile(h, fid);
                break;
            case "ReadFile":
                out = buffer(extras.getInt("readLen"));
                ret = card.ReadFile(h, fid, extras.getInt("readPos"), extras.getInt("readLen"), out);
                r.putByteArray("dataOut", out);
                break;
            case "WriteFile":
                ret = card.WriteFile(h, fid, extras.getInt("writePos"), extras.getInt("writeLen"), dataIn);
                break;
            case "ReadCert":
                out = buffer(8192);
                ret = card.ReadCert(h, fid, out, len);
                r.putByteArray("certBuf", Arrays.copyOf(out, len[0]));
                r.putIntArray("certLen", len);
                break;
            case "WriteCert":
                ret = card.WriteCert(h, fid, extras.getByteArray("certBuf"), extras.getInt("certLen"));
                break;
            case "ReadSm2PubKey": {
                XDJA_SM2_PUBKEY pubKey = new XDJA_SM2_PUBKEY();
                ret = card.ReadSm2PubKey(h, fid, pubKey);
                r.putParcelable("pubKey", pubKey);
                break;
            }
            case "GenRandom":
                out = buffer(extras.getInt("len"));
                ret = card.GenRandom(h, extras.getInt("len"), out);
                r.putByteArray("random", out);
                break;
            case "AESKEY":
                out = buffer(extras.getInt("dataLen"));
                iv = copy(extras.getByteArray("IV"));
                ret = card.AESKEY(h, extras.getByteArray("tmpKey"), extras.getInt("keyLen"), dataIn,
                        extras.getInt("dataLen"), flag, out, iv);
                r.putByteArray("dataOut", out);
                r.putByteArray("IV", iv);
                break;
            case "SM1":
                out = buffer(inLen);
                iv = copy(extras.getByteArray("IV"));
                ret = card.SM1(h, dataIn, inLen, flag, out, extras.getByte("kID"), iv);
                r.putByteArray("dataOut", out);
                r.putByteArray("IV", iv);
                break;
            case "SM1KEY":
            case "SM4KEY":
                out = buffer(inLen);
                iv = copy(extras.getByteArray(method.equals("SM4KEY") ? "iv" : "IV"));
                byte[] source = method.equals("SM4KEY") ? dataIn : extras.getByteArray("datain");
                ret = method.equals("SM4KEY") ? card.SM4KEY(h, extras.getByteArray("tmpKey"), source, inLen, flag, out, iv)
                        : card.SM1KEY(h, extras.getByteArray("tmpKey"), source, inLen, flag, out, iv);
                r.putByteArray("dataOut", out);
                r.putByteArray("IV", iv);
                break;
            case "GenRSAKeyPair": {
                XDJA_RSA_PUBKEY pubkey = new XDJA_RSA_PUBKEY();
                XDJA_RSA_PRIKEY prikey = new XDJA_RSA_PRIKEY();
                ret = card.GenRSAKeyPair(h, extras.getInt("bits"), extras.getByteArray("pubfid"),
                        extras.getByteArray("prifid"), pubkey, prikey);
                r.putParcelable("pubkey", pubkey);
                r.putParcelable("prikey", prikey);
                break;
            }
            case "RSAPubKeyCalc":
            case "RSAPriKeyCalc":
                out = buffer(128);
                ret = method.equals("RSAPubKeyCalc")
                        ? card.RSAPubKeyCalc(h, fid, (XDJA_RSA_PUBKEY) extras.getParcelable("pubkey"), dataIn, inLen, out, len)
                        : card.RSAPriKeyCalc(h, fid, dataIn, inLen, out, len);
                r.putByteArray("dataOut", out);
                r.putIntArray("outLen", len);
                break;
            case "GetSM2Id":
                out = buffer(64);
                ret = card.GetSM2Id(h, out, len);
                r.putByteArray("sm2Id", Arrays.copyOf(out, len[0]));
                r.putIntArray("outLen", len);
                break;
            case "GetSM2Param": {
                XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
                ret = card.GetSM2Param(h, param);
                r.putParcelable("param", param);
                break;
            }
            case "GenSM2KeyPair": {
                XDJA_SM2_PUBKEY pubkey = new XDJA_SM2_PUBKEY();
                XDJA_SM2_PRIKEY prikey = new XDJA_SM2_PRIKEY();
                ret = card.GenSM2KeyPair(h, extras.getByteArray("pubfid"), extras.getByteArray("prifid"), pubkey, prikey);
                r.putParcelable("pubkey", pubkey);
                r.putParcelable("prikey", prikey);
                break;
            }
            case "SM2Encrypt":
            case "SM2EncryptGM": {
                out = buffer(inLen + 97);
                XDJA_SM2_PUBKEY pubkey = extras.getParcelable("pubkey");
                byte[] pubfid = extras.getByteArray("pubfid");
                ret = method.equals("SM2Encrypt") ? card.SM2Encrypt(h, pubfid, pubkey, dataIn, inLen, out, len)
                        : card.SM2EncryptGM(h, pubfid, pubkey, dataIn, inLen, out, len);
                r.putByteArray("dataOut", out);
                r.putIntArray("outLen", len);
                break;
            }
            case "SM2Decrypt":
            case "SM2DecryptGM": {
                out = buffer(inLen);
                byte[] prifid = extras.getByteArray("prifid");
                ret = method.equals("SM2Decrypt") ? card.SM2Decrypt(h, prifid, dataIn, inLen, out, len)
                        : card.SM2DecryptGM(h, prifid, dataIn, inLen, out, len);
                r.putByteArray("dataOut", out);
                r.putIntArray("outLen", len);
                break;
            }
            case "SM2Sign":
                out = buffer(64);
                ret = card.SM2Sign(h, extras.getByteArray("pubfid"), extras.getByteArray("prifid"), extras.getInt("dataType"),
                        dataIn, inLen, out, len);
                r.putByteArray("dataOut", out);
                r.putIntArray("outLen", len);
                break;
            case "SM2SignVerify":
                ret = card.SM2SignVerify(h, extras.getByteArray("pubfid"), extras.getInt("dataType"),
                        (XDJA_SM2_PUBKEY) extras.getParcelable("pubkey"), dataIn, inLen, extras.getByteArray("signatureData"));
                break;
            case "SM3":
                out = buffer(32);
                ret = card.SM3(h, dataIn, inLen, out);
                r.putByteArray("dataOut", out);
                break;
            case "GetTFMountPath":
                out = buffer(128);
                ret = card.GetTFMountPath(h, out, len);
                r.putByteArray("mountPath", out);
                r.putIntArray("pathLen", len);
                break;
            default:
                return null;
        }
        r.putInt("ret", ret);
        return r;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
