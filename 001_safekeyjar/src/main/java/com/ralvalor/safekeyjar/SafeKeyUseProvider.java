/*
 * Implements IJniApi by packing each call's arguments into a Bundle and sending it through
 * ContentResolver.call to one fixed provider Uri, with the interface method's name as the provider
 * method string. The reply Bundle's "ret" int becomes the return value. Result values, mostly only
 * when ret is 0, are copied out of the reply into caller-supplied arrays or objects, which act as
 * output parameters. One shared instance, built by makeSafeKey, holds the ContentResolver that
 * every forwarded call uses. Exceptions raised inside the forwarded calls are caught and reported
 * as integer codes instead of propagating.
 */
package com.ralvalor.safekeyjar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

// Forwards every call to the SafeKey service's content provider
public class SafeKeyUseProvider implements IJniApi {

    /**
     * Holds the single instance. It is volatile so that a thread reading it outside the lock in
     * makeSafeKey sees a fully constructed object, which the double-checked locking there depends
     * on.
     */
    private static volatile SafeKeyUseProvider instance = null;

    /**
     * Every forwarded call targets this one provider authority; the method name string passed
     * alongside it, not the Uri, selects the operation.
     */
    public static final Uri mUri = Uri.parse("content://com.ralvalor.safekeyservice.SafeKeyProvider");
    /**
     * Obtained once in the constructor and shared by all forwarded calls.
     */
    private ContentResolver mContentResolver;
    private Context mContext;

    /**
     * Private, so instances come only from makeSafeKey. Keeping the application context rather
     * than the caller's context stops the shared instance from holding on to a shorter-lived
     * component such as an Activity.
     */
    private SafeKeyUseProvider(Context context) {
        mContext = context.getApplicationContext();
        // getApplicationContext can return null. In that case the caller's own context is kept so
        // that getContentResolver below still has a receiver.
        if (mContext == null) {
            mContext = context;
        }
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Returns the shared instance, creating it from the caller's context on first use.
     */
    public static SafeKeyUseProvider makeSafeKey(Context context) {
        // The unsynchronized test skips the lock on every call after the first. The second test
        // inside the lock stops two threads that both saw null from building two instances. The
        // context passed on any later call is ignored.
        if (instance == null) {
            synchronized (SafeKeyUseProvider.class) {
                if (instance == null) {
                    instance = new SafeKeyUseProvider(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends devType and, when ret is 0, copies the first element of the reply's devNum array into
     * devNum[0]. There is no separate NullPointerException branch here, so a null reply also ends
     * in ERROR_EXCEPTION_JAR.
     */
    @Override
    public int EnumDev(int devType, int[] devNum) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putInt("devType", devType);

            Bundle result = new Bundle();
            // ContentResolver.call blocks until the provider returns its Bundle, so each method
            // here is one synchronous round trip.
            result = mContentResolver.call(mUri, "EnumDev", null, bundle);

            // Bundle.getInt returns 0 when the key is absent, so the status read here is 0
            // whenever the reply carries no "ret" entry.
            ret = result.getInt("ret");
            if (ret == 0) {
                int[] devNumTmp = result.getIntArray("devNum");

                try{
                    // Exactly one element is copied, so devNum needs length at least 1. A null or
                    // empty devNum, or a reply without devNum, makes arraycopy throw, and the
                    // status becomes OUT_PARAM_LEN_ERROR even though the provider answered 0.
                    System.arraycopy(devNumTmp, 0, devNum, 0, 1);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Sends index and, on success, puts the first element of the reply's hHandle array into
     * hHandle[0]. As in EnumDev, a null reply or any other exception gives ERROR_EXCEPTION_JAR.
     */
    @Override
    public int OpenDev(int index, long[] hHandle) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putInt("index", index);

            Bundle result = mContentResolver.call(mUri, "OpenDev", null, bundle);

            ret = result.getInt("ret");
            if (ret == 0) {
                long[] hHandleTmp = result.getLongArray("hHandle");
                try{
                    // hHandle must have at least one slot. Otherwise a successful open is still
                    // reported as OUT_PARAM_LEN_ERROR, and the returned value is lost to the
                    // caller.
                    System.arraycopy(hHandleTmp, 0, hHandle, 0, 1);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Same flow as OpenDev, except that the packagePath bytes are sent in place of an index.
     */
    @Override
    public int OpenDevByNameEx(byte[] packagePath, long[] hHandle) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putByteArray("packagePath", packagePath);
            Bundle result = mContentResolver.call(mUri, "OpenDevByNameEx", null, bundle);

            ret = result.getInt("ret");
            if (ret == 0) {
                long[] hHandleTmp = result.getLongArray("hHandle");
                try{
                    System.arraycopy(hHandleTmp, 0, hHandle, 0, 1);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Status-only call: the handle goes out, and the reply's ret comes back. Nothing is copied,
     * and a null reply lands in the generic catch.
     */
    @Override
    public int CloseDev(long handle) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "CloseDev", null, bundle);

            ret = result.getInt("ret");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Takes no input, so null extras are sent. On success the reply's ver_len[0] decides how many
     * version bytes are copied. For example, a reply of ver_len {12} copies 12 bytes, so verion
     * must hold at least 12.
     */
    @Override
    public int GetVersion(byte[] verion, int[] ver_len) {
        try {
            int ret = 0;

            Bundle result = mContentResolver.call(mUri, "GetVersion", null, null);

            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] v = result.getByteArray("version");
                int[] len = result.getIntArray("ver_len");
                try{
                    // The bytes are copied before the length. If verion is too short, arraycopy
                    // throws before writing anything and the length copy is never reached, so
                    // neither output changes.
                    System.arraycopy(v, 0, verion, 0, len[0]);
                    System.arraycopy(len, 0, ver_len, 0, 1);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Status-only call like CloseDev: the handle is sent and only ret is read. A null reply falls
     * to the generic catch.
     */
    @Override
    public int LockDev(long handle) {
        int ret = 0;
        try {
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "LockDev", null, bundle);

            ret = result.getInt("ret");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Mirrors LockDev with the "UnlockDev" method string, so the same status-only handling and
     * error mapping apply.
     */
    @Override
    public int UnlockDev(long handle) {
        int ret = 0;
        try {
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "UnlockDev", null, bundle);

            ret = result.getInt("ret");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Unlike most methods here, the outputs are copied whatever ret is, so a provider error reply
     * that still carries dataOut and outLen reaches the caller. The caller's current dataOut and
     * outLen arrays are also included in the request.
     */
    @Override
    public int Transmit(long handle, byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("cmd", cmd);
            bundle.putInt("cmdLen", cmdLen);
            bundle.putByteArray("dataOut", dataOut);
            bundle.putIntArray("outLen", outLen);

            Bundle result = mContentResolver.call(mUri, "Transmit", null, bundle);
            ret = result.getInt("ret");

            byte[] dataOutTmp = result.getByteArray("dataOut");
            int[] outLenTmp = result.getIntArray("outLen");

            try{
                // outLen is copied before dataOut. Example: a reply with 300 bytes into a 256-byte
                // dataOut sets outLen[0] from the reply, leaves dataOut untouched and overwrites
                // ret with OUT_PARAM_LEN_ERROR. A reply missing either array is reported the same
                // way.
                System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
            }catch (Exception e) {
                ret = ErrorCode.OUT_PARAM_LEN_ERROR;
            }

            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * On ret 0, fills cardid, cosver, cardtype and reserve of devInfo from the reply. The array
     * copies are not wrapped in an inner try. A reply array longer than the matching devInfo array
     * therefore throws IndexOutOfBoundsException and ends in ERROR_EXCEPTION_JAR, not
     * OUT_PARAM_LEN_ERROR.
     */
    @Override
    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
        int ret = 0;
        try {
            if(devInfo == null) {
                devInfo = new XDJA_DEVINFO();
            }
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "GetDevInfo", null, bundle);
            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] cardidTmp = result.getByteArray("cardid");
                byte[] cosverTmp = result.getByteArray("cosver");
                int cardtypeTmp = result.getInt("cardtype");
                int reserverTmp = result.getInt("reserve");

                // Each copy uses the reply array's full length. The two int fields are assigned
                // only after both copies have succeeded.
                System.arraycopy(cardidTmp, 0, devInfo.cardid, 0, cardidTmp.length);
                System.arraycopy(cosverTmp, 0, devInfo.cosver, 0, cosverTmp.length);
                devInfo.cardtype = cardtypeTmp;
                devInfo.reserve = reserverTmp;

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            // This branch logs at verbose level instead of printing a stack trace, and it sets ret
            // so that the single return below reports the failure.
            Log.v("TAG","GetDevInfo error: "+e.toString());
            ret = ErrorCode.ERROR_EXCEPTION_JAR;
        }

        return ret;

    }

    /**
     * Sends param and paramLen and returns the provider's status. A null reply is checked
     * explicitly and given the same SAFE_KEY_SERVICE_DIE code that the NullPointerException branch
     * would produce.
     */
    @Override
    public int ActivateCard(long handle, byte[] param, int paramLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("param", param);
            bundle.putInt("paramLen", paramLen);

            Bundle result = mContentResolver.call(mUri, "ActivateCard", null, bundle);

            if (result == null) {
                return ErrorCode.SAFE_KEY_SERVICE_DIE;
            }
            ret = result.getInt("ret");
            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * No output parameter exists. Whatever the provider puts in ret is returned directly, after
     * the same explicit null-reply check as ActivateCard.
     */
    @Override
    public int GetActivateState(long handle) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "GetActivateState", null, bundle);

            if (result == null) {
                return ErrorCode.SAFE_KEY_SERVICE_DIE;
            }
            ret = result.getInt("ret");

            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Sends pinRole, both PIN arrays and their lengths exactly as given. No length is compared
     * with its array here, and only ret is read from the reply.
     */
    @Override
    public int ChangePIN(long handle, int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("pinRole", pinRole);

            bundle.putByteArray("oldPin", oldPin);
            bundle.putInt("oldLen", oldLen);

            bundle.putByteArray("newPin", newPin);
            bundle.putInt("newLen", newLen);

            Bundle result = mContentResolver.call(mUri, "ChangePIN", null, bundle);

            ret = result.getInt("ret");
            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * No output parameter exists, so the method's only result is the provider's ret value, passed
     * back unchanged.
     */
    @Override
    public int GetPinTryCount(long handle, int pinRole) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("pinRole", pinRole);

            Bundle result = mContentResolver.call(mUri, "GetPinTryCount", null, bundle);
            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends pinRole, pin and pinLen. Nothing in the reply except ret is read.
     */
    @Override
    public int VerifyPIN(long handle, int pinRole, byte[] pin, int pinLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("pinRole", pinRole);

            bundle.putByteArray("pin", pin);
            bundle.putInt("pinLen", pinLen);

            Bundle result = mContentResolver.call(mUri, "VerifyPIN", null, bundle);

            ret = result.getInt("ret");
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Request shape matches ChangePIN, with key and keyLen sent in place of the old PIN. The
     * return value is the reply's status alone.
     */
    @Override
    public int ReloadPIN(long handle, int pinRole, byte[] key, int keyLen, byte[] newPin, int newLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("pinRole", pinRole);

            bundle.putByteArray("key", key);
            bundle.putInt("keyLen", keyLen);

            bundle.putByteArray("newPin", newPin);
            bundle.putInt("newLen", newLen);

            Bundle result = mContentResolver.call(mUri, "ReloadPIN", null, bundle);

            ret = result.getInt("ret");
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;

        }
    }

    /**
     * The file attributes travel as a Parcelable under "file", so the receiving process must be
     * able to unparcel that class. A null fileattr returns -9 without any provider call.
     */
    @Override
    public int CreateFile(long handle, XDJA_FILE fileattr) {
        try {
            if(fileattr == null)  {
                return -9;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putParcelable("file", fileattr);

            int ret = 0;
            Bundle result = mContentResolver.call(mUri, "CreateFile", null, bundle);

            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Sends the identifier bytes under "fid" and returns only the status.
     */
    @Override
    public int SelectFile(long handle, byte[] fid) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);

            Bundle result = mContentResolver.call(mUri, "SelectFile", null, bundle);
            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Same request as SelectFile with a different method string; the status is the only result.
     */
    @Override
    public int DeleteFile(long handle, byte[] fid) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);

            Bundle result = mContentResolver.call(mUri, "DeleteFile", null, bundle);
            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * readLen is sent to the provider and also fixes how many bytes are copied back. The reply
     * must therefore carry at least readLen bytes, and dataOut must hold readLen. Example: readLen
     * 64 with a 40-byte reply makes arraycopy throw, leaving dataOut unchanged and returning
     * OUT_PARAM_LEN_ERROR.
     */
    @Override
    public int ReadFile(long handle, byte[] fid, int readPos, int readLen, byte[] dataOut) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);
            bundle.putInt("readPos", readPos);
            bundle.putInt("readLen", readLen);

            Bundle result = mContentResolver.call(mUri, "ReadFile", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");

                try{
                    System.arraycopy(dataOutTmp,0, dataOut, 0, readLen);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends writePos, writeLen and the whole dataIn array. dataIn is not trimmed to writeLen
     * before it crosses to the provider.
     */
    @Override
    public int WriteFile(long handle, byte[] fid, int writePos, int writeLen, byte[] dataIn) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);
            bundle.putInt("writePos", writePos);
            bundle.putInt("writeLen", writeLen);
            bundle.putByteArray("dataIn", dataIn);

            Bundle result = mContentResolver.call(mUri, "WriteFile", null, bundle);
            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * On ret 0 the reply's certLen is copied first, then that many bytes of certBuf. Example: a
     * 1500-byte certificate and a 1024-byte certBuf leave certLen[0] at 1500, certBuf unchanged
     * and ret at OUT_PARAM_LEN_ERROR, so the caller learns the size it needs.
     */
    @Override
    public int ReadCert(long handle, byte[] fid, byte[] certBuf, int[] certLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);

            Bundle result = mContentResolver.call(mUri, "ReadCert", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] certBufTmp = result.getByteArray("certBuf");
                int[] certLenTmp = result.getIntArray("certLen");

                try{
                    System.arraycopy(certLenTmp, 0, certLen, 0, 1);
                    System.arraycopy(certBufTmp, 0, certBuf, 0, certLenTmp[0]);

                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends the identifier, certificate bytes and certLen, and returns only the reply's status.
     */
    @Override
    public int WriteCert(long handle, byte[] fid, byte[] certBuf, int certLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);
            bundle.putByteArray("certBuf", certBuf);
            bundle.putInt("certLen", certLen);

            Bundle result = mContentResolver.call(mUri, "WriteCert", null, bundle);

            ret = result.getInt("ret");
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Copies exactly 32 bytes of x and of y from the reply's key into pubKey. These copies are not
     * in an inner try. Arrays shorter than 32 give ERROR_EXCEPTION_JAR, while a null pubKey or a
     * missing "pubKey" entry goes through the NullPointerException branch.
     */
    @Override
    public int ReadSm2PubKey(long handle, byte[] fid, XDJA_SM2_PUBKEY pubKey) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("fid", fid);

            Bundle result = mContentResolver.call(mUri, "ReadSm2PubKey", null, bundle);
            // Bundle contents are unparcelled on first access. Setting this class loader before
            // getParcelable lets the Bundle find the key class, which its default loader may not.
            result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());

            ret = result.getInt("ret");
            if(ret == 0) {
                XDJA_SM2_PUBKEY pubKeyTmp = result.getParcelable("pubKey");
                System.arraycopy(pubKeyTmp.x,0, pubKey.x, 0,32);
                System.arraycopy(pubKeyTmp.y,0, pubKey.y, 0,32);
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * len is sent, but the copy uses the reply's own length. random must be at least as long as
     * the returned array; a shorter or null random gives OUT_PARAM_LEN_ERROR.
     */
    @Override
    public int GenRandom(long handle, int len, byte[] random) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("len", len);

            Bundle result = mContentResolver.call(mUri, "GenRandom", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] randomTmp = result.getByteArray("random");

                try{
                    System.arraycopy(randomTmp, 0, random, 0, randomTmp.length);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Sends tmpKey, keyLen, dataIn, dataLen, flag and IV. On ret 0 the reply's dataOut is copied
     * into dataOut. For flag 16 or 17 the reply's IV is also copied back into IV, which must be at
     * least as long as that returned IV.
     */
    @Override
    public int AESKEY(long handle, byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] IV) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putByteArray("tmpKey", tmpKey);
            bundle.putInt("keyLen", keyLen);

            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("dataLen", dataLen);

            bundle.putInt("flag", flag);//flag加密和解密

            // 如果是空的就创建16长度的置0
            if(IV == null) {
                IV = new byte[16];
            }
            bundle.putByteArray("IV", IV);

            Bundle result = mContentResolver.call(mUri, "AESKEY", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");

                if(dataOut == null)  {
                    dataOut = new byte[dataOutTmp.length];
                }
                try{
                    // The data copy runs before the IV copy. If the IV copy then fails, dataOut
                    // already holds the result while ret becomes OUT_PARAM_LEN_ERROR.
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
                    if(flag == 16 || flag == 17 ||flag == 16 ){
                        byte[] ivTmp = result.getByteArray("IV");
                        System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
                    }
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends kID as a single byte instead of a key array. Otherwise request and reply handling
     * follow AESKEY, including the IV copy-back for flag 16 or 17.
     */
    @Override
    public int SM1(long handle, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("inLen", inLen);
            bundle.putInt("flag", flag);

            bundle.putByte("kID",kID);
            // A null IV is replaced by 16 zero bytes, so the request always carries an IV array.
            if(IV == null){
                IV = new byte[16];
            }
            bundle.putByteArray("IV",IV);

            Bundle result = mContentResolver.call(mUri, "SM1", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");

                if(dataOut == null)  {
                    dataOut = new byte[dataOutTmp.length];
                }
                try{
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
                    if(flag == 16 || flag == 17 ||flag == 16 ){
                        byte[] ivTmp = result.getByteArray("IV");
                        System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
                    }
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Same as SM1 but with an explicit tmpKey and the input sent under "datain". dataOut is not
     * replaced when null, so a null dataOut ends in OUT_PARAM_LEN_ERROR after a successful reply.
     */
    @Override
    public int SM1KEY(long handle, byte[] tmpKey, byte[] datain, int inLen, int flag, byte[] dataOut, byte[] IV) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("tmpKey", tmpKey);
            bundle.putByteArray("datain", datain);
            bundle.putInt("inLen", inLen);
            bundle.putInt("flag", flag);

            if(IV == null){
                IV = new byte[16];
            }
            bundle.putByteArray("IV",IV);

            Bundle result = mContentResolver.call(mUri, "SM1KEY", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                try{
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
                    if(flag == 16 || flag == 17 ||flag == 16 ){
                        byte[] ivTmp = result.getByteArray("IV");
                        System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
                    }
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Same request and reply handling as SM1KEY, with the input sent under "dataIn" and the same
     * 16-byte zero IV when IV is null.
     */
    @Override
    public int SM4KEY(long handle, byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("tmpKey", tmpKey);
            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("inLen", inLen);
            bundle.putInt("flag", flag);

            if(IV == null){
                IV = new byte[16];
            }
            bundle.putByteArray("iv",IV);

            Bundle result = mContentResolver.call(mUri, "SM4KEY", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                try{
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
                    if(flag == 16 || flag == 17 ||flag == 16 ){
                        byte[] ivTmp = result.getByteArray("IV");
                        System.arraycopy(ivTmp, 0, IV, 0, ivTmp.length);
                    }
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * On success copies bits, m and e into pubkey, then bits, p, q, dp, dq and ce into prikey,
     * each array at the reply's length. None of these copies is in an inner try. Shorter target
     * arrays give ERROR_EXCEPTION_JAR, and a null pubkey or prikey goes through the
     * NullPointerException branch.
     */
    @Override
    public int GenRSAKeyPair(long handle, int bits, byte[] pubfid, byte[] prifid, XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("bits", bits);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putByteArray("prifid", prifid);

            Bundle result = mContentResolver.call(mUri, "GenRSAKeyPair", null, bundle);
            result.setClassLoader(XDJA_RSA_PUBKEY.class.getClassLoader());

            ret = result.getInt("ret");
            if(ret == 0) {
                XDJA_RSA_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
                pubkey.bits = pubkeyTmp.bits;
                System.arraycopy(pubkeyTmp.m,0, pubkey.m,0 ,pubkeyTmp.m.length);
                pubkey.e = pubkeyTmp.e;

                // The loader is set again before the private key is read, so that read also has
                // the key class's own loader.
                result.setClassLoader(XDJA_RSA_PRIKEY.class.getClassLoader());

                XDJA_RSA_PRIKEY prikeyTmp = result.getParcelable("prikey");
                prikey.bits = prikeyTmp.bits;

                System.arraycopy(prikeyTmp.p,0, prikey.p, 0, prikeyTmp.p.length);
                System.arraycopy(prikeyTmp.q,0, prikey.q, 0, prikeyTmp.q.length);
                System.arraycopy(prikeyTmp.dp,0, prikey.dp, 0, prikeyTmp.dp.length);
                System.arraycopy(prikeyTmp.dq,0, prikey.dq, 0, prikeyTmp.dq.length);
                System.arraycopy(prikeyTmp.ce,0, prikey.ce, 0, prikeyTmp.ce.length);
            }
            return ret;

        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends fid and the pubkey parcelable together with the input. On success outLen[0] is set
     * from the reply and then that many bytes go into dataOut, so a short dataOut still leaves the
     * needed length in outLen[0].
     */
    @Override
    public int RSAPubKeyCalc(long handle, byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("fid", fid);
            bundle.putParcelable("pubkey", pubkey);

            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "RSAPubKeyCalc", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Reply handling matches RSAPubKeyCalc; the request carries only fid to name the key, with no
     * key parcelable.
     */
    @Override
    public int RSAPriKeyCalc(long handle, byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("fid", fid);

            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "RSAPriKeyCalc", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    @Override
    public int GetSM2Id(long handle, byte[] sm2Id, int[] outLen) {
        // Null outputs are rejected before any provider call, using OUT_PARAM_LEN_ERROR rather
        // than a parameter error code.
        if (sm2Id == null || outLen == null) {
            return ErrorCode.OUT_PARAM_LEN_ERROR;
        }
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            Bundle result = mContentResolver.call(mUri, "GetSM2Id", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] sm2IdTmp = result.getByteArray("sm2Id");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    // Both whole reply arrays are copied, sm2Id first. If sm2Id is too small,
                    // outLen is left unchanged. Each caller array must be at least as long as its
                    // reply array.
                    System.arraycopy(sm2IdTmp, 0 , sm2Id, 0, sm2IdTmp.length);
                    System.arraycopy(outLenTmp, 0, outLen, 0, outLenTmp.length);

                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    @Override
    public int GetSM2Param(long handle, XDJA_SM2_PARAM param) {
        // A null param is rejected with PARAM_ERROR before any provider call.
        if (param == null) {
            return ErrorCode.PARAM_ERROR;
        }
        try {
            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            Bundle result = mContentResolver.call(mUri, "GetSM2Param", null, bundle);

            result.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
            ret = result.getInt("ret");
            if(ret == 0) {
                XDJA_SM2_PARAM paramTmp = result.getParcelable("param");
                // A ret of 0 with no "param" entry still returns 0, with param unchanged. Each of
                // a, b, n, p, x and y is copied at the reply's length outside an inner try, so a
                // shorter target array gives ERROR_EXCEPTION_JAR.
                if (paramTmp != null)
                {
                    System.arraycopy(paramTmp.a, 0, param.a, 0, paramTmp.a.length);
                    System.arraycopy(paramTmp.b, 0, param.b, 0, paramTmp.b.length);
                    System.arraycopy(paramTmp.n, 0, param.n, 0, paramTmp.n.length);
                    System.arraycopy(paramTmp.p, 0, param.p, 0, paramTmp.p.length);
                    System.arraycopy(paramTmp.x, 0, param.x, 0, paramTmp.x.length);
                    System.arraycopy(paramTmp.y, 0, param.y, 0, paramTmp.y.length);
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * On success copies 32 bytes each of the public x and y and of the private d. The copies sit
     * outside an inner try, so short arrays give ERROR_EXCEPTION_JAR and null key objects give
     * SAFE_KEY_SERVICE_DIE.
     */
    @Override
    public int GenSM2KeyPair(long handle, byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putByteArray("prifid", prifid);

            Bundle result = mContentResolver.call(mUri, "GenSM2KeyPair", null, bundle);
            result.setClassLoader(XDJA_SM2_PUBKEY.class.getClassLoader());

            ret = result.getInt("ret");
            if(ret == 0) {
                XDJA_SM2_PUBKEY pubkeyTmp = result.getParcelable("pubkey");
                System.arraycopy(pubkeyTmp.x,0, pubkey.x, 0,32);
                System.arraycopy(pubkeyTmp.y,0, pubkey.y, 0,32);

                // Set before reading "prikey" so that the private key class is resolved with its
                // own loader, as for the public key above.
                result.setClassLoader(XDJA_SM2_PRIKEY.class.getClassLoader());
                XDJA_SM2_PRIKEY prikeyTmp = result.getParcelable("prikey");

                System.arraycopy(prikeyTmp.d,0, prikey.d, 0,32);

            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Sends pubfid and the pubkey parcelable with the input. The result comes back length first,
     * as in RSAPubKeyCalc: outLen[0] is filled even when dataOut then proves too short.
     */
    @Override
    public int SM2Encrypt(long handle, byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putParcelable("pubkey", pubkey);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM2Encrypt", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Identical to SM2Encrypt apart from the provider method string "SM2EncryptGM".
     */
    @Override
    public int SM2EncryptGM(long handle, byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
                            byte[] dataOut, int[] outLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putParcelable("pubkey", pubkey);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM2EncryptGM", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * Names the key only by prifid. outLen[0] and then that many bytes of dataOut are filled on
     * success, in the same order as SM2Encrypt.
     */
    @Override
    public int SM2Decrypt(long handle, byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("prifid", prifid);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM2Decrypt", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Identical to SM2Decrypt apart from the provider method string "SM2DecryptGM".
     */
    @Override
    public int SM2DecryptGM(long handle, byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("prifid", prifid);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM2DecryptGM", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Sends both key identifiers and dataType with the input. The signature returns through outLen
     * and dataOut, length first, so outLen[0] is set even if dataOut cannot hold the bytes.
     */
    @Override
    public int SM2Sign(long handle, byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut,
                       int[] outLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putByteArray("prifid", prifid);
            bundle.putInt("dataType", dataType);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM2Sign", null, bundle);

            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");
                int[] outLenTmp = result.getIntArray("outLen");

                try{
                    System.arraycopy(outLenTmp, 0, outLen, 0, 1);
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, outLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }

    }

    /**
     * The signature travels as signatureData with no separate length. The outcome is the reply's
     * ret alone, since nothing else is read.
     */
    @Override
    public int SM2SignVerify(long handle, byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
                             byte[] signatureData) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putInt("dataType", dataType);

            bundle.putByteArray("pubfid", pubfid);
            bundle.putParcelable("pubkey", pubkey);

            bundle.putByteArray("dataIn", dataIn);

            bundle.putInt("inLen", inLen);

            bundle.putByteArray("signatureData", signatureData);

            Bundle result = mContentResolver.call(mUri, "SM2SignVerify", null, bundle);

            ret = result.getInt("ret");

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    @Override
    public int SM3(long handle, byte[] dataIn, int inLen, byte[] dataOut) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);

            bundle.putByteArray("dataIn", dataIn);
            bundle.putInt("inLen", inLen);

            Bundle result = mContentResolver.call(mUri, "SM3", null, bundle);

            ret = result.getInt("ret");
            if(ret == 0) {
                byte[] dataOutTmp = result.getByteArray("dataOut");

                // A null or too-short dataOut cannot hold the digest.
                if(dataOut == null || dataOut.length < dataOutTmp.length) {
                    return ErrorCode.OUT_PARAM_LEN_ERROR;
                }

                try{
                    System.arraycopy(dataOutTmp, 0, dataOut, 0, dataOutTmp.length);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }

            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * Uses the same length-first copy as ReadCert: pathLen[0] comes from the reply, then that many
     * bytes of mountPath. The path bytes are not decoded into a String here.
     */
    @Override
    public int GetTFMountPath(long handle, byte[] mountPath, int[] pathLen) {
        try {

            int ret = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            Bundle result = mContentResolver.call(mUri, "GetTFMountPath", null, bundle);
            ret = result.getInt("ret");

            if(ret == 0) {
                byte[] mountPathTmp = result.getByteArray("mountPath");
                int[] pathLenTmp = result.getIntArray("pathLen");
                try{
                    System.arraycopy(pathLenTmp, 0, pathLen, 0, 1);
                    System.arraycopy(mountPathTmp, 0, mountPath, 0, pathLenTmp[0]);
                }catch (Exception e) {
                    ret = ErrorCode.OUT_PARAM_LEN_ERROR;
                }
            }
            return ret;
        }catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        }catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }
    }

    /**
     * url is the only String argument in this class and is placed in the Bundle as given, null
     * included. Only ret is read back.
     */
    @Override
    public int ActivateCardByURL(long handle, String url) {
        try {
            Bundle bundle = new Bundle();
            bundle.putLong("handle", handle);
            bundle.putString("url", url);

            Bundle result = mContentResolver.call(mUri, "ActivateCardByURL", null, bundle);

            int ret = result.getInt("ret");
            return ret;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return ErrorCode.SAFE_KEY_SERVICE_DIE;
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.ERROR_EXCEPTION_JAR;
        }


    }
}
