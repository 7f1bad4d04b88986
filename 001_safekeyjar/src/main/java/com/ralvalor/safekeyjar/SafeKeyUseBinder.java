/*
 * Forwards each IJniApi call across a binder to the SafeKey service, which it reaches lazily
 * through the service's content provider. One process-wide instance holds a context and a cached
 * IJniApiBinder. Each method calls getBinder and passes its arguments through unchanged, except
 * that CreateFile rejects a null file locally and the four symmetric cipher methods supply an IV
 * when given null. Any exception is printed and turned into ErrorCode.SAFE_KEY_SERVICE_DIE,
 * including the NullPointerException raised when getBinder returns null. The cache is cleared when
 * the service dies, so the next call fetches a new binder.
 */
package com.ralvalor.safekeyjar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvalor.SafeKey.IJniApiBinder;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

public class SafeKeyUseBinder implements IJniApi{
    /**
     * Holds the application context when one is available, so the long-lived singleton does not
     * keep the first caller's context; getBinder uses it only to get a ContentResolver.
     */
    private Context mContext;
    /**
     * Null until the first successful fetch and again after the service dies; it is volatile
     * because the death callback clears it on a binder thread while the forwarders read it outside
     * the lock.
     */
    private volatile IJniApiBinder binder;
    /**
     * Volatile so that the double-checked creation in makeSafeKey publishes a fully constructed
     * object.
     */
    private static volatile SafeKeyUseBinder instance = null;
    private SafeKeyUseBinder(Context context){
        mContext = context.getApplicationContext();
        if(mContext == null) mContext = context;
    }
    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static SafeKeyUseBinder makeSafeKey(Context context){
        if (instance == null) {
            // Locks on the class object, the same monitor getBinder uses, so creating the instance
            // and fetching the binder never run at the same time.
            synchronized (SafeKeyUseBinder.class) {
                if (instance == null) {
                    instance = new SafeKeyUseBinder(context);
                }
            }
        }
        return instance;
    }

    /**
     * Every forwarder below has this shape. If getBinder returns null, the dereference throws
     * NullPointerException, and the catch turns it into SAFE_KEY_SERVICE_DIE just as it does a
     * RemoteException from a dead service, so a caller sees the same code for never connected and
     * connection lost.
     */
    @Override
    public int GetVersion(byte[] verion, int[] ver_len) {
        int ret;
        try {
            ret = getBinder().GetVersion(verion, ver_len);
        } catch (Exception e) {
            // The stack trace goes to standard error; the caller sees only the error code.
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }
    /**
     * Only the service's return code comes back from this method; devNum is never read in this
     * class.
     */
    @Override
    public int EnumDev(int devType, int[] devNum) {
        int ret;
        try {
            ret = getBinder().EnumDev(devType, devNum);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * No handle is stored here; each later call receives the handle from its caller and passes it
     * on untouched.
     */
    @Override
    public int OpenDev(int index, long[] hHandle) {
        int ret;
        try {
            ret = getBinder().OpenDev(index, hHandle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * packagePath is passed as a raw byte array, and no encoding or terminator is added here.
     */
    @Override
    public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) {
        int ret;
        try {
            ret = getBinder().OpenDevByNameEx(packagePath, hHandle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * CloseDev against a dead service still reports SAFE_KEY_SERVICE_DIE; there is no local handle
     * state to clean up.
     */
    @Override
    public int CloseDev(long handle) {
        int ret;
        try {
            ret = getBinder().CloseDev(handle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int LockDev(long handle) {
        int ret;
        try {
            ret = getBinder().LockDev(handle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int UnlockDev(long handle) {
        int ret;
        try {
            ret = getBinder().UnlockDev(handle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }
    /**
     * cmdLen is sent separately from cmd, and nothing here compares it with cmd.length or sizes
     * dataOut.
     */
    @Override
    public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut,
            int[] outLen) {
        int ret;
        try {
            ret = getBinder().Transmit(handle, cmd, cmdLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
        int ret;
        try {
            ret = getBinder().GetDevInfo(handle, devInfo);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int ActivateCard(long handle, byte[] param, int paramLen) {
        int ret;
        try {
            ret = getBinder().ActivateCard(handle, param, paramLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }
    /**
     * The URL string is forwarded as given, with no parsing or null check in this class.
     */
    @Override
    public int ActivateCardByURL(long handle, String url) {
        int ret;
        try {
            ret = getBinder().ActivateCardByURL(handle, url);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int GetActivateState(long handle) {
        int ret;
        try {
            ret = getBinder().GetActivateState(handle);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int ChangePIN(long handle, int pinRole, byte[] oldPin,
            int oldLen, byte[] newPin, int newLen) {
        int ret;
        try {
            ret = getBinder().ChangePIN(handle, pinRole, oldPin, oldLen, newPin, newLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * There is no output parameter, so whatever the service reports comes back through the return
     * value, the same channel that carries SAFE_KEY_SERVICE_DIE.
     */
    @Override
    public int GetPinTryCount(long handle, int pinRole) {
        int ret;
        try {
            ret = getBinder().GetPinTryCount(handle, pinRole);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * The pin bytes and pinLen cross the binder unchanged, and the caller's array is not touched
     * in this class.
     */
    @Override
    public int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) {
        int ret;
        try {
            ret = getBinder().VerifyPIN(handle, pinRole, pin, pinLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen,
            byte[] newPin, int newLen) {
        int ret;
        try {
            ret = getBinder().ReloadPIN(handle, pinRole, key, keyLen, newPin, newLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SelectFile(long handle, byte[] fid) {
        int ret;
        try {
            ret = getBinder().SelectFile(handle, fid);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int DeleteFile(long handle, byte[] fid) {
        int ret;
        try {
            ret = getBinder().DeleteFile(handle, fid);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int CreateFile(long handle, XDJA_FILE file) {
        int ret;
        try {
            // A null file returns -9 before getBinder runs, so this case gives -9 even when no
            // service can be reached.
            if(file == null){
                ret = -9;
            }else{
                ret = getBinder().CreateFile(handle, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }
    /**
     * readPos and readLen are forwarded without any bounds check against dataOut here.
     */
    @Override
    public int ReadFile(long handle, byte[] fid, int readPos, int readLen,
            byte[] dataOut) {
        int ret;
        try {
            ret = getBinder().ReadFile(handle, fid, readPos, readLen, dataOut);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int WriteFile(long handle, byte[] fid, int writePos,
            int writeLen, byte[] dataIn) {
        int ret;
        try {
            ret = getBinder().WriteFile(handle, fid, writePos, writeLen, dataIn);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int ReadCert(long handle, byte[] fid, byte[] certBuf,
            int[] certLen) {
        int ret;
        try {
            ret = getBinder().ReadCert(handle, fid, certBuf, certLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int WriteCert(long handle, byte[] fid, byte[] certBuf,
            int certLen) {
        int ret;
        try {
            ret = getBinder().WriteCert(handle, fid, certBuf, certLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int ReadSm2PubKey(long handle, byte[] fid,
            XDJA_SM2_PUBKEY pubKey) {
        int ret;
        try {
            ret = getBinder().ReadSm2PubKey(handle, fid, pubKey);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * len and the random buffer are forwarded separately; nothing here checks that random holds
     * len bytes.
     */
    @Override
    public int GenRandom(long handle, int len, byte[] random) {
        int ret;
        try {
            ret = getBinder().GenRandom(handle, len, random);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int AESKEY(long handle, byte[] tmpKey, int keyLen,
            byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] IV) {
        int ret;
        try {
            // Only the local parameter is replaced with a new 16-byte array, so a caller who
            // passed null has no reference to it and cannot see anything the service writes back.
            if(IV == null) IV = new byte[16];
            ret = getBinder().AESKEY(handle, tmpKey, keyLen, dataIn, dataLen, flag, dataOut, IV);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SM1(long handle, byte[] dataIn, int inLen, int flag,
            byte[] dataOut, byte kID, byte[] IV) {
        int ret;
        try {
            // Handles a null IV the same way as AESKEY; kID is a single byte passed through as is.
            if(IV == null) IV = new byte[16];
            ret = getBinder().SM1(handle, dataIn, inLen, flag, dataOut, kID, IV);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SM1KEY(long handle, byte[] tmpKey, byte[] datain,
            int inLen, int flag, byte[] dataOut, byte[] IV) {
        int ret;
        try {
            // Makes the same IV substitution for SM1KEY, and forwards tmpKey as given.
            if(IV == null) IV = new byte[16];
            ret = getBinder().SM1KEY(handle, tmpKey, datain, inLen, flag, dataOut, IV);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn,
            int inLen, int flag, byte[] dataOut, byte[] IV) {
        int ret;
        try {
            // SM4KEY differs from SM1KEY only in which binder method it calls.
            if(IV == null) IV = new byte[16];
            ret = getBinder().SM4KEY(handle, tmpKey, dataIn, inLen, flag, dataOut, IV);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * bits is forwarded without any local check on its value.
     */
    @Override
    public int GenRSAKeyPair(long handle, int bits, byte[] pubfid,
            byte[] prifid, XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
        int ret;
        try {
            ret = getBinder().GenRSAKeyPair(handle, bits, pubfid, prifid, pubkey, prikey);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * Both fid and pubkey are forwarded even when one of them is null; this class does not choose
     * between them.
     */
    @Override
    public int RSAPubKeyCalc(long handle, byte[] fid,
            XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen) {
        int ret;
        try {
            ret = getBinder().RSAPubKeyCalc(handle, fid, pubkey, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int RSAPriKeyCalc(long handle, byte[] fid, byte[] dataIn,
            int inLen, byte[] dataOut, int[] outLen) {
        int ret;
        try {
            ret = getBinder().RSAPriKeyCalc(handle, fid, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * No output length is passed, so the size of dataOut is left to the caller and the service.
     */
    @Override
    public int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        int ret;
        try {
            ret = getBinder().SM3(handle, dataIn, inLen, dataOut);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int GetSM2Id(long handle, byte[] sm2Id, int[] outLen) {
        int ret;
        try {
            ret = getBinder().GetSM2Id(handle, sm2Id, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int GetSM2Param(long handle, XDJA_SM2_PARAM param) {
        int ret;
        try {
            ret = getBinder().GetSM2Param(handle, param);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int GenSM2KeyPair(long handle, byte[] pubfid, byte[] prifid,
            XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
        int ret;
        try {
            ret = getBinder().GenSM2KeyPair(handle, pubfid, prifid, pubkey, prikey);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SM2Encrypt(long handle, byte[] pubfid,
            XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut,
            int[] outLen) {
        int ret;
        try {
            ret = getBinder().SM2Encrypt(handle, pubfid, pubkey, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * Forwards exactly as SM2Encrypt does, apart from the binder method name.
     */
    @Override
    public int SM2EncryptGM(long handle, byte[] pubfid,
            XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
            byte[] dataOut, int[] outLen) {
        int ret;
        try {
            ret = getBinder().SM2EncryptGM(handle, pubfid, pubkey, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * Only a file id is passed for the key, unlike SM2Encrypt, which also takes a pubkey
     * structure.
     */
    @Override
    public int SM2Decrypt(long handle, byte[] prifid, byte[] dataIn,
            int inLen, byte[] dataOut, int[] outLen) {
        int ret;
        try {
            ret = getBinder().SM2Decrypt(handle, prifid, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    @Override
    public int SM2DecryptGM(long handle, byte[] prifid,
            byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        int ret;
        try {
            ret = getBinder().SM2DecryptGM(handle, prifid, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * dataType goes to the service unchanged; nothing here interprets it or checks inLen against
     * dataIn.
     */
    @Override
    public int SM2Sign(long handle, byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn,
            int inLen, byte[] dataOut, int[] outLen) {
        int ret;
        try {
            ret = getBinder().SM2Sign(handle, pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;

    }

    /**
     * The verification result arrives only as the return code, which also carries
     * SAFE_KEY_SERVICE_DIE when the service cannot be reached.
     */
    @Override
    public int SM2SignVerify(long handle, byte[] pubfid, int dataType, 
            XDJA_SM2_PUBKEY pubkey, byte[] dataIn,
            int inLen, byte[] signatureData) {
        int ret;
        try {
            ret = getBinder().SM2SignVerify(handle, pubfid, dataType, pubkey, dataIn, inLen, signatureData);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    /**
     * mountPath and pathLen cross the binder like the other buffer-and-length pairs.
     */
    @Override
    public int GetTFMountPath(long handle, byte[] mountPath, int[] pathLen) {
        int ret;
        try {
            ret = getBinder().GetTFMountPath(handle, mountPath, pathLen);
        } catch (Exception e) {
            e.printStackTrace();
            ret = ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        return ret;
    }

    ////////////////////
    //  绑定服务
    ////////////////////

    private IJniApiBinder getBinder() {
        // Returns the cached binder, or fetches one under the class lock; the second null check
        // keeps two threads that both saw null from each making the provider call. On any failure
        // it returns null without caching, so the next forwarder tries the fetch again.
        if (binder == null) {
            synchronized (SafeKeyUseBinder.class) {
                if (binder == null) {
                    String AUTOHORITY = "com.ralvalor.safekeyservice.SafeKeyProvider";
                    Uri mUri = Uri.parse("content://" + AUTOHORITY);

                    ContentResolver mContentResolver = mContext.getContentResolver();
                    // Exceptions from this call are not caught here; they leave getBinder and
                    // reach the forwarder's catch, which returns SAFE_KEY_SERVICE_DIE.
                    Bundle result = mContentResolver.call(mUri, "GetSafeKeyBinder", null, null);

                    // Returning binder here returns null, because the field was just seen as null
                    // and only this locked block assigns it a non-null value.
                    if (result == null || !result.containsKey("Binder"))  return binder;
                    IBinder tmpBinder = result.getBinder("Binder");
                    if(tmpBinder == null) return binder;
                    // The cached interface is set before the death link is registered. If linking
                    // throws, the service has already died, and the cache is cleared again.
                    this.binder = IJniApiBinder.Stub.asInterface(tmpBinder);
                    try {
                        // 服务进程退出后清空缓存的Binder, 下次调用时重新获取
                        binder.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                            public void binderDied() {
                                binder = null;
                            }
                        }, 0x01);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Clearing the field means this call returns null, so the forwarder
                        // reports SAFE_KEY_SERVICE_DIE and a later call tries again.
                        binder = null;
                    }
                }
            }
        }
        // The field is read again here, so a death notification that arrives between the
        // assignment and this read also makes getBinder return null.
        return binder;
    }

}
