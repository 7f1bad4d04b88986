/*
 * Presents one process-wide object that forwards the secure-card operations of ISafeKey to a
 * backend ISafeKey obtained from SafeKeyFactory. init(Context) stores the application context,
 * asks the factory for a backend and initialises it. Most later calls first pass judgeCondition,
 * which asks the factory again from the saved context when no backend is ready. When that gate
 * fails, int-returning methods return initFlag and object-returning ones return null, after
 * logging the flag. Most PIN-taking operations also record their method name and result through
 * writeLog. detectSafeCard and ActivateCardByURL reshape backend results instead of passing them
 * through.
 */
package com.ralvalor.safekeyjar;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.safekeyjar.util.ByteArrayResult;
import com.ralvalor.safekeyjar.util.JarLog;
import com.ralvalor.safekeyjar.util.StringResult;
import com.ralvalor.safekeyjar.util.WriteLog;

import java.text.SimpleDateFormat;
import java.util.Date;


/**
 * Reached only through getInstance, so every caller in the process shares one backend, one saved
 * context and one init state held in the fields below.
 */
public class XDJASafeTF implements ISafeKey {

    /**
     * Returned by getJarVersion without the gate or the backend, so it is readable before init.
     */
    private static final String jarVersion = "1.0.7341";

    public static final String getJarVersion() {
        return jarVersion;
    }

    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile XDJASafeTF mInstance;

    /**
     * Private so that instances come only from getInstance.
     */
    private XDJASafeTF() {
    }

    public static XDJASafeTF getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both passed the first check from each creating an instance.
        if (mInstance == null) {
            synchronized (XDJASafeTF.class) {
                if (mInstance == null) {
                    mInstance = new XDJASafeTF();
                }
            }
        }
        return mInstance;
    }

    /**
     * Application context saved by init(Context) and reused by the private init retries and by
     * CloseDev's package check; it stays null if init(Context) was never called or got a null
     * context.
     */
    private Context mContext;
    /**
     * Holds INIT_NOT, INIT_OK, or ErrorCode.CONTEXT_NULL after init(Context) got a null context;
     * gate failures in the int-returning methods return this value.
     */
    private int initFlag = INIT_NOT;

    /**
     * Starting value of initFlag and the value a failed gate retry leaves in it, so int methods
     * called with no backend return -10001.
     */
    public static final int INIT_NOT = -10001;
    public static final int INIT_OK = 1;

    /**
     * Backend that receives every forwarded call; replaced by each init or gate retry, and null
     * until the factory returns one.
     */
    private ISafeKey safeKey = null;

    /**
     * Returns CONTEXT_NULL for a null context before anything else, so the log writer is not set
     * up on that path. Otherwise the returned code is the backend's own init result, or INIT_ERROR
     * when the factory returns no backend. initFlag becomes INIT_OK as soon as a backend exists,
     * whatever that backend's init returns.
     */
    @Override
    public int init(Context context) {
        int ret = 0;
        if (context == null) {
            initFlag = ErrorCode.CONTEXT_NULL;
            return ErrorCode.CONTEXT_NULL;
        }
        // Keeping the application context, not the caller's, avoids holding a short-lived
        // component such as an Activity for the life of this singleton.
        mContext = context.getApplicationContext();
        safeKey = SafeKeyFactory.getInstance().make(mContext);
        if (safeKey == null) {
            ret = ErrorCode.INIT_ERROR;
            initFlag = INIT_NOT;
        } else {
            initFlag = INIT_OK;
            ret = safeKey.init(mContext);
        }

        // Runs whether or not the factory produced a backend, so writeLog has a writer once a
        // non-null context has been given.
        WriteLog.getInstance().init(context);
        return ret;
    }

    /**
     * Repeats the backend setup of init(Context) using the saved mContext, without the null check
     * or log setup; before init(Context) has stored a context it passes null to the factory. It
     * locks the same class monitor as getInstance, so concurrent gate retries replace safeKey one
     * at a time. The result is discarded by judgeCondition, which looks only at initFlag and
     * safeKey.
     */
    private int init() {
        int ret = ErrorCode.INIT_ERROR;
        synchronized (XDJASafeTF.class) {
            safeKey = SafeKeyFactory.getInstance().make(mContext);
            if (safeKey == null) {
                ret = ErrorCode.INIT_ERROR;
                initFlag = INIT_NOT;
            } else {
                initFlag = INIT_OK;
                ret = safeKey.init(mContext);
            }
        }
        return ret;

    }

    /**
     * Fast path when a backend is already marked ready; otherwise exactly one retry through
     * init(). It returns false only when the retry's factory call gives null, which sets initFlag
     * to INIT_NOT, so the retry also replaces an earlier CONTEXT_NULL flag.
     */
    private boolean judgeCondition() {
        boolean flag = false;
        if (initFlag == INIT_OK && safeKey != null) {
            flag = true;
        } else {
            init();
            if (initFlag == INIT_OK && safeKey != null) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public String getVersion() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            // Object-returning methods report gate failure with null and leave the flag only in
            // the log.
            return null;
        }
        return safeKey.getVersion();
    }

    /**
     * Answers 0 when any of four probes shows a reachable card, trying each only if the one before
     * failed. A PIN try count that is non-negative, -10 or -16 ends at once with 0. Otherwise
     * GetActivateState of 0, -4 or -99 gives 0 and -97 is returned as is. Then an 8-byte
     * GenRandom, then GetDevInfo; either succeeding gives 0. Example: counts -5, state -3, random
     * -2, devinfo -7 returns -7.
     */
    @Override
    public int detectSafeCard() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        // Starting value only; every path below assigns result before returning.
        int result = -97;
        int ret = -1;
        int role = 17;
        ret = safeKey.GetPinTryCount(role);
        // Only a negative count other than -10 and -16 moves on to the other probes; any other
        // value lands in the else branch and reports 0.
        if (ret < 0
                && (ret != -10 && ret != -16)) {
            JarLog.E("GetPinTryCount ret = " + ret);
            ret = safeKey.GetActivateState();
            // These three activation states, like -97 below, end the probe without touching
            // GenRandom or GetDevInfo.
            if (ret == 0
                    || ret == -4 || ret == -99) {
                result = 0;
                return result;
            } else if (ret == -97) {
                result = -97;
                return result;
            }
            JarLog.E("GetActivateState ret = " + ret);
            try {
                // The random bytes are thrown away; only whether the backend call returns 0
                // matters.
                int len = 8;
                byte[] random = new byte[len];
                ret = safeKey.GenRandom(len, random);
                if (ret == 0) {
                    result = 0;
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JarLog.E("GenRandom ret = " + ret);
            try {
                XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
                ret = safeKey.GetDevInfo(devInfo);
                if (ret == 0) {
                    result = 0;
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the GenRandom catch, an exception here replaces ret, so a throwing
                // GetDevInfo makes detectSafeCard return ERROR_EXCEPTION_JAR.
                ret = ErrorCode.ERROR_EXCEPTION_JAR;
            }
            JarLog.E("GetDevInfo ret = " + ret);
            // The last probe's code becomes the answer: GetDevInfo's return, or
            // ERROR_EXCEPTION_JAR if it threw.
            result = ret;
            return result;
        } else {
            result = 0;
            return result;
        }
    }

    @Override
    public String getSafeCardPath() {

        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardPath();
    }

    /**
     * Forwards, then logs the method name and backend result; the PIN is handed to writeLog but
     * written only when pinWriteFlag is set.
     */
    @Override
    public int createFile(String pin, int role, XDJA_FILE fileattr) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.createFile(pin, role, fileattr);
        // Frame index 2 is taken as the name of this wrapper method; which frame that is depends
        // on how the runtime numbers stack frames, so moving this call into a helper would shift
        // the logged name.
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * Pass-through without logging, as for the other calls that take no PIN.
     */
    @Deprecated
    @Override
    public int selectApp(byte[] appid) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.selectApp(appid);
    }

    @Override
    public int genRSAKey(String pin, int role, byte[] pubkeyid, byte[] prikeyid) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.genRSAKey(pin, role, pubkeyid, prikeyid);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * The command bytes go to the backend unchanged; nothing is checked or logged here.
     */
    @Override
    public int makeTFCosCmd(byte[] cosCmd) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.makeTFCosCmd(cosCmd);
    }

    @Deprecated
    @Override
    public int aeskey(byte[] pDataIn, int inlen, byte[] pDataOut, byte[] key, int mode, byte[] iv) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.aeskey(pDataIn, inlen, pDataOut, key, mode, iv);
    }

    @Override
    public int genFactor(byte[] factor) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.genFactor(factor);
    }

    /**
     * Logged the same way as createFile; the factory and key buffers are not written to the log.
     */
    @Override
    public int calculateKey(String pin, int role, byte[] factor, byte[] key) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.calculateKey(pin, role, factor, key);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * The returned code is the backend's verify result unchanged; writeLog only records it.
     */
    @Override
    public int safeCardVerify(String pin, int pinKeyRole) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.safeCardVerify(pin, pinKeyRole);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int changeSafeCardPin(String oldPin, String newPin, int pinKeyRole) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.changeSafeCardPin(oldPin, newPin, pinKeyRole);
        // Both PINs are joined with two spaces into writeLog's PIN argument, which reaches the log
        // only when pinWriteFlag is set.
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, oldPin + "  " + newPin);
        return ret;
    }

    /**
     * Like the other result-object getters, gate failure gives null rather than a result carrying
     * an error code.
     */
    @Override
    public StringResult getSafeCardID() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardID();
    }

    @Override
    public ByteArrayResult getCardID() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getCardID();
    }

    @Override
    public int getCertInfo(byte certType, int[] certCount, byte[] ctnIdsBuf) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.getCertInfo(certType, certCount, ctnIdsBuf);
    }

    @Override
    public int getCertId(byte certType, byte[] ctnId, byte[] idBuf) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.getCertId(certType, ctnId, idBuf);
    }

    @Override
    public int getPubKeyId(byte certType, byte[] ctnId, byte[] idBuf) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.getPubKeyId(certType, ctnId, idBuf);

    }

    @Override
    public int getPriKeyId(byte type, byte[] ctnId, byte[] idBuf) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.getPriKeyId(type, ctnId, idBuf);
    }

    @Override
    public StringResult getCertOrg(byte[] certId) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getCertOrg(certId);
    }

    @Override
    public StringResult getSafeCardCertification(int containNo, int certType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardCertification(containNo, certType);
    }

    @Override
    public ByteArrayResult getSafeCardBinaryCertification(int containNo, int certType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardBinaryCertification(containNo, certType);
    }

    @Override
    public ByteArrayResult getSafeCardBinaryCertification(byte[] certId) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardBinaryCertification(certId);
    }

    @Override
    public StringResult getSafeCardSn(int containNo, int certType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.getSafeCardSn(containNo, certType);
    }

    /**
     * The logged code comes from the result's own error code; the result object is returned
     * unchanged.
     */
    @Override
    public ByteArrayResult genBusinessKey(String pin, int role) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        ByteArrayResult result = safeKey.genBusinessKey(pin, role);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), result.getErrorCode(), pin);
        return result;
    }

    /**
     * Gate failure gives null with no error code; nothing here logs the call or its key.
     */
    @Override
    public byte[] encryptData(byte[] plainText, byte[] encryptKey, int businessType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.encryptData(plainText, encryptKey, businessType);
    }

    @Override
    public byte[] decryptData(byte[] cipherText, byte[] decryptKey, int businessType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return null;
        }
        return safeKey.decryptData(cipherText, decryptKey, businessType);
    }

    @Deprecated
    @Override
    public int SM3Hash(byte[] pdatain, byte[] pdataout) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM3Hash(pdatain, pdataout);
    }

    /**
     * Position, length and buffer reach the backend unchanged; no range check happens in this
     * class.
     */
    @Override
    public int readFile(String pin, int role, byte[] fileId, int readPos, int readLen, byte[] fileContent) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.readFile(pin, role, fileId, readPos, readLen, fileContent);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;

    }

    @Override
    public int writeFile(String pin, int role, byte[] fileId, int writePos, int writeLen, byte[] fileContent) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.writeFile(pin, role, fileId, writePos, writeLen, fileContent);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * The PIN-taking SM1 logs its result; the SM1 overload further down without a PIN does not.
     */
    @Override
    public int SM1(String pin, int role, byte[] pDataIn, int flag, byte[] pDataOut, byte kNo, byte[] pIV) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM1(pin, role, pDataIn, flag, pDataOut, kNo, pIV);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM1KEY(byte[] tmpKey, byte[] datain, int inLen, int flag, byte[] dataOut, byte[] IV) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM1KEY(tmpKey, datain, inLen, flag, dataOut, IV);
    }

    /**
     * Public-key operations take no PIN and are not logged, unlike the PriKeyCalculate overloads
     * below.
     */
    @Override
    public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo, int certType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.PubKeyCalculate(pDataIn, pDataOut, outLen, containNo, certType);
    }

    @Override
    public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] pubkeyId) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.PubKeyCalculate(pDataIn, pDataOut, outLen, pubkeyId);
    }

    /**
     * Both private-key overloads log the method name and result after forwarding.
     */
    @Override
    public int PriKeyCalculate(String pin, int role, byte[] pDataIn, byte[] pDataOut, int[] outLen, int containNo,
                               int certType) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.PriKeyCalculate(pin, role, pDataIn, pDataOut, outLen, containNo, certType);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int PriKeyCalculate(String pin, int role, byte[] pDataIn, byte[] pDataOut, int[] outLen, byte[] prikeyId) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.PriKeyCalculate(pin, role, pDataIn, pDataOut, outLen, prikeyId);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * Calls the backend directly, without the gate; before a backend exists there is nothing to
     * free.
     */
    @Override
    public void freeResource() {
        if (safeKey != null) {
            safeKey.freeResource();
        }
    }

    /**
     * Closes the device only inside the service's own process; other processes share it and get
     * 0 without touching it.
     */
    @Override
    public int CloseDev() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        // mContext is non-null here because the gate only passes after init(Context) stored a
        // context or a retry produced a backend.
        String pkgName = mContext.getPackageName();
        if (pkgName.equals("com.ralvalor.safekeyservice")) {
            return safeKey.CloseDev();
        } else {
            return 0;
        }
    }

    /**
     * Needs no backend or gate; a code such as -10001 becomes "[-10001]:" followed by ErrorCode's
     * text for it.
     */
    public String getErrorInfo(int errorCode) {
        return "[" + errorCode + "]" + ":"
                + ErrorCode.getErrorInfo(errorCode);
    }

    /**
     * Distinct from getVersion above: this one fills caller buffers and returns a code instead of
     * a String.
     */
    @Override
    public int GetVersion(byte[] verion, int[] ver_len) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetVersion(verion, ver_len);
    }

    /**
     * Returns 0 without the gate or the backend, so it succeeds even before init.
     */
    @Override
    public int LockDev() {
        return 0;
    }

    /**
     * Like LockDev, always 0 with no backend call.
     */
    @Override
    public int UnlockDev() {
        return 0;
    }

    /**
     * The raw command and its length go straight to the backend; output length comes back through
     * outLen.
     */
    @Override
    public int Transmit(byte[] cmd, int cmdLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.Transmit(cmd, cmdLen, dataOut, outLen);
    }

    /**
     * Same backend call detectSafeCard uses as its last probe.
     */
    @Override
    public int GetDevInfo(XDJA_DEVINFO devInfo) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetDevInfo(devInfo);
    }

    @Override
    public int ActivateCard(byte[] param, int paramLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.ActivateCard(param, paramLen);
    }

    /**
     * The backend's code is logged before it is remapped, so the log holds the raw value; an empty
     * string fills the PIN slot.
     */
    @Override
    public int ActivateCardByURL(String url) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = safeKey.ActivateCardByURL(url);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, "");
        // A 0 from the backend skips the switch and is returned as success.
        if (0 != ret) {
            switch (ret) {
                // These two exception codes leave the switch untouched and are returned as they
                // came.
                case ErrorCode.ERROR_EXCEPTION:
                case ErrorCode.ERROR_EXCEPTION_JAR:
                    break;
                // A backend 1 is turned into success, the same as 0.
                case 1:
                    ret = 0;
                    break;
                // 2 and 3 both become -97, the value detectSafeCard also returns straight from
                // GetActivateState.
                case 2:
                case 3:
                    ret = -97;
                    break;
                case 4:
                case 5:
                    ret = ErrorCode.GET_SAFE_KEY_INFO_ERROR;
                    break;
                case 6:
                    ret = ErrorCode.ACTIVATE_SAFE_KEY_FAIL;
                    break;
                case 7:
                    ret = ErrorCode.ACTIVATE_ERROR_BY_JSON_ENCODE;
                    break;
                case 8:
                    ret = ErrorCode.ACTIVATE_ERROR_BY_URL;
                    break;
                case 30:
                    ret = ErrorCode.ACTIVATE_ERROR_BY_JSON_DECODE;
                    break;
                // Any value no label matches, such as 9, is reported as ACTIVATE_ERROR_BY_SSL.
                default:
                    ret = ErrorCode.ACTIVATE_ERROR_BY_SSL;
            }

        }
        return ret;
    }

    /**
     * Also the second probe in detectSafeCard.
     */
    @Override
    public int GetActivateState() {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetActivateState();
    }

    @Override
    public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);
        // The whole arrays are decoded with the platform default charset, not just the first
        // oldLen and newLen bytes, and the string is built even though writeLog may drop it.
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, new String(oldPin) + "  " + new String(newPin));
        return ret;
    }

    /**
     * detectSafeCard uses this call with role 17 as its first probe.
     */
    @Override
    public int GetPinTryCount(int pinRole) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetPinTryCount(pinRole);
    }

    @Override
    public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.VerifyPIN(pinRole, pin, pinLen);
        // Like ChangePIN, the whole pin array is decoded for the log argument regardless of
        // pinLen.
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, new String(pin));
        return ret;
    }

    @Override
    public int ReloadPIN(int pinRole, byte[] key, int keyLen, byte[] newPin, int newLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.ReloadPIN(pinRole, key, keyLen, newPin, newLen);
        // Only the new PIN goes to writeLog; the key argument is not logged.
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, new String(newPin));
        return ret;
    }

    @Override
    public int SelectFile(byte[] fid) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SelectFile(fid);
    }

    @Override
    public int DeleteFile(byte[] fid) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.DeleteFile(fid);
    }

    /**
     * Unlike createFile, this overload takes no PIN and role and does not log.
     */
    @Override
    public int CreateFile(XDJA_FILE fileattr) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.CreateFile(fileattr);
    }

    /**
     * Reads by file id with no PIN step and no logging; buffer bounds are left to the backend.
     */
    @Override
    public int ReadFile(byte[] fid, int readPos, int readLen, byte[] dataOut) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.ReadFile(fid, readPos, readLen, dataOut);
    }

    @Override
    public int WriteFile(byte[] fid, int writePos, int writeLen, byte[] dataIn) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.WriteFile(fid, writePos, writeLen, dataIn);
    }

    @Override
    public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.ReadCert(fid, certBuf, certLen);
    }

    @Override
    public int WriteCert(byte[] fid, byte[] certBuf, int certLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.WriteCert(fid, certBuf, certLen);
    }

    @Override
    public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pubKey) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.ReadSm2PubKey(fid, pubKey);
    }

    /**
     * Same call detectSafeCard uses, with 8 bytes, as its third probe.
     */
    @Override
    public int GenRandom(int len, byte[] random) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GenRandom(len, random);
    }

    @Override
    public int AESKEY(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] IV) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.AESKEY(tmpKey, keyLen, dataIn, dataLen, flag, dataOut, IV);
    }

    @Override
    public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM1(dataIn, inLen, flag, dataOut, kID, IV);
    }

    @Override
    public int SM4KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] iv) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM4KEY(tmpKey, dataIn, inLen, flag, dataOut, iv);
    }

    /**
     * Key generation through file ids does not log, unlike genRSAKey above.
     */
    @Override
    public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid, XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GenRSAKeyPair(bits, pubfid, prifid, pubkey, prikey);
    }

    @Override
    public int RSAPubKeyCalc(byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut,
                             int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.RSAPubKeyCalc(fid, pubkey, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int RSAPriKeyCalc(byte[] fid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.RSAPriKeyCalc(fid, dataIn, inLen, dataOut, outLen);
    }

    /**
     * Output length comes back through the one-element outLen array, the same convention as the
     * other length-returning calls.
     */
    @Override
    public int GetSM2Id(byte[] sm2Id, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetSM2Id(sm2Id, outLen);
    }

    @Override
    public int GetSM2Param(XDJA_SM2_PARAM param) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetSM2Param(param);
    }

    @Override
    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
    }

    /**
     * The file-id SM2 overloads take no PIN and do not log; the role/PIN/container overloads
     * further down do.
     */
    @Override
    public int SM2Encrypt(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut,
                          int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2Encrypt(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2EncryptGM(byte[] pubfid, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] dataOut,
                            int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2EncryptGM(pubfid, pubkey, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2Decrypt(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2Decrypt(prifid, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2DecryptGM(byte[] prifid, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2DecryptGM(prifid, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut,
                       int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
    }

    @Override
    public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
                             byte[] signatureData) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM2SignVerify(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
    }

    @Override
    public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.SM3(dataIn, inLen, dataOut);
    }

    /**
     * The path bytes and their length are filled by the backend.
     */
    @Override
    public int GetTFMountPath(byte[] mountPath, int[] pathLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        return safeKey.GetTFMountPath(mountPath, pathLen);
    }

    /**
     * The role/PIN/container SM2 overloads from here on log the result with the PIN argument.
     */
    @Override
    public int SM2Sign(int role, String pin, int containNo, int certType, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2Sign(role, pin, containNo, certType, dataType, dataIn, inLen, dataOut, outLen);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM2Encrypt(int role, String pin, int containNo, int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2Encrypt(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM2EncryptGM(int role, String pin, int containNo, int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2EncryptGM(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM2Decrypt(int role, String pin, int containNo, int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2Decrypt(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM2DecryptGM(int role, String pin, int containNo, int certType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2DecryptGM(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    @Override
    public int SM2SignVerify(int role, String pin, int containNo, int certType, int dataType, byte[] dataIn, int inLen, byte[] signatureData) {
        if (!judgeCondition()) {
            JarLog.E("Init error! flag = " + initFlag);
            return initFlag;
        }
        int ret = 0;
        ret = safeKey.SM2SignVerify(role, pin, containNo, certType, dataType, dataIn, inLen, signatureData);
        writeLog(Thread.currentThread().getStackTrace()[2].getMethodName(), ret, pin);
        return ret;
    }

    /**
     * Starts false and is never assigned in this class, so writeLog never appends the PIN
     * argument.
     */
    private boolean pinWriteFlag = false;

    /**
     * Starts true and is never assigned in this class, so every writeLog call produces a line.
     */
    private boolean logWriteFlag = true;

    /**
     * Builds one line of timestamp, method name and result code, plus the PIN only when
     * pinWriteFlag is set, and hands it to the WriteLog singleton that init(Context) set up.
     */
    private void writeLog(String methodName, int ret, String pin) {
        if (logWriteFlag) {
            StringBuffer sb = new StringBuffer();
            // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from
            // being shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = formatter.format(new Date());
            sb.append(time);
            sb.append(" : ");
            sb.append(methodName);
            sb.append("   ret : ");
            sb.append(ret);
            if (pinWriteFlag) {
                sb.append("   pin : " + pin);
            }
            // The trailing newline keeps each call on its own line in the log.
            sb.append("\n");
            WriteLog.getInstance().writeLog(sb.toString());
        }
    }
}
