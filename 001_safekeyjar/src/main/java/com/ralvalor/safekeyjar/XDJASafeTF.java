package com.ralvalor.safekeyjar;

import android.content.Context;
import android.util.Log;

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
 * Singleton facade over an ISafeKey implementation chosen by SafeKeyFactory; nearly every call
 * checks or retries initialisation, returns initFlag (or null or an empty result) on failure, and
 * writes a log entry for PIN-bearing operations.
 */
public class XDJASafeTF implements ISafeKey {
	/** SafeTFCore版本号 **/
	private final static String jarVersion = "1.0.7341";
	/**
	 * @Title: getJarVersion
	 * @Description: 获取jar包的版本号
	 * @return
	 */
	public final static String getJarVersion() {
		return jarVersion;
	}

	/** 上下文对象 **/
	private Context mContext;

	private static volatile XDJASafeTF mInstance = null;

	/**
	 * 私有构造 防止外部实例化
	 */
	private XDJASafeTF() {
	}

	/**
	 * @Title: getInstance
	 * @Description: 获取XDJASafeTF单实例对象
	 * @return XDJASafeTF
	 */
	public static XDJASafeTF getInstance() {
		// Double-checked locking on the volatile mInstance: the first null check happens outside
		// the lock.
		if (mInstance == null) {
			synchronized (XDJASafeTF.class) {
				if (mInstance == null) {
					mInstance = new XDJASafeTF();
				}
			}
		}
		return mInstance;
	}

	/** 初始化标志 此标志表示SDK初始化结果 默认为未初始化 **/
	private int initFlag = INIT_NOT;
	/** 未初始化 **/
	public static final int INIT_NOT = -10001;
	/** 初始化成功 **/
	public static final int INIT_OK = 1;

	/** ISafeKey接口对象 **/
	private ISafeKey safeKey = null;

	/**
	 * 初始化 返回底层初始化结果 失败时返回错误码
	 * @param context
	 * @return
	 * @see com.ralvalor.safekeyjar.ISafeKey#init(android.content.Context)
	 */
	@Override
	public int init(Context context) {
		int ret = 0;
		// 上下文对象为空 返回初始化参数错误
		if (context == null) {
			initFlag = ErrorCode.CONTEXT_NULL;
			return ErrorCode.CONTEXT_NULL;
		}

		// The application context is kept so that the singleton does not hold an Activity alive.
		mContext = context.getApplicationContext();

		// 获取Application级别的上下文失败时 使用传入的上下文
		if (mContext == null) {
			mContext = context;
		}

		Log.v("mContext", String.valueOf(mContext));

		// 获取ISafeKey对象 有实现 返回实现对象 无实现 返回null
		safeKey = SafeKeyFactory.getInstance().make(mContext);
		if (safeKey == null) {
			ret = ErrorCode.INIT_ERROR;
			initFlag = INIT_NOT;
		} else {
			// initFlag is set to INIT_OK as soon as an implementation exists, even if safeKey.init
			// then fails; the returned ret carries that failure, and later calls do not retry.
			initFlag = INIT_OK;
			ret = safeKey.init(mContext);
		}

		// Uses the caller's context, not mContext; runs even when no implementation was found.
		WriteLog.getInstance().init(context);

		return ret;
	}

	/**
	 * 使用已保存的上下文重新初始化
	 */
	private int init() {
		int ret = ErrorCode.INIT_ERROR;

		// Locks on the class so concurrent retries from judgeCondition do not create two
		// implementations at once.
		synchronized (XDJASafeTF.class) {
			// 获取ISafeKey对象 有实现 返回实现对象 无实现 返回null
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

	private boolean judgeCondition() {
		boolean flag = false;
		// 未初始化成功时 尝试重新初始化一次
		if (initFlag == INIT_OK && safeKey != null) {
			flag = true;
		} else {
			// If init(Context) was never called, mContext is still null here and make receives
			// null; the result of that is decided by SafeKeyFactory.
			init();
			if (initFlag == INIT_OK && safeKey != null) {
				flag = true;
			}
			else {
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * 获取jar包对应底层SafeTFCore版本号
	 * @return
	 */
	@Override
	public String getVersion() {
		// Returns null on failure, so callers cannot tell an initialisation failure from a missing
		// version.
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return null;
		}
		return safeKey.getVersion();
	}

	/**
	 * 探测安全卡是否已插入到安全卡槽
	 * 
	 * @return 探测成功返回0 探测不成功返回负数
	 */
	@Override
	public int detectSafeCard() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int result = -97;
		int ret = -1;
		// The PIN try count of role 17 is used purely as a probe; the count itself is discarded.
		int role = 17;

		// 先通过PIN重试次数探测 失败时再通过GetDevInfo二次判断
		ret = safeKey.GetPinTryCount(role);

		// A non-negative try count, or the return codes -10 and -16, are all taken as proof that a
		// card answered, so any of them counts as detected.
		if (ret >= 0 || ret == -10
				|| ret == -16) {
			result = 0;
		} else {
			JarLog.E("GetPinTryCount ret = " + ret);

			try {
				XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
				ret = safeKey.GetDevInfo(devInfo);
				if (ret == 0) {
					result = 0;
				} else {
					JarLog.E("GetDevInfo ret = " + ret);
					result = ret;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception while reading device info is reported as -99998 instead of
				// propagating.
				ret = ErrorCode.ERROR_EXCEPTION_JAR;
				JarLog.E("GetDevInfo ret = " + ret);
				result = ret;
			}
		}

		return result;
	}

	/**
	 * 获取安全卡的挂载路径
	 * 
	 * @return 安全卡在文件系统中的挂载路径 当为空的时候表示未获取到
	 */
	@Override
	public String getSafeCardPath() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return null;
		}
		return safeKey.getSafeCardPath();
	}

	/**
	 * 接口功能：创建文件。
	 * 
	 * @param pin
	 *            创建文件方的权限PIN 必须是USR或SO权限
	 * @param role
	 *            PIN对应的角色 ErrorCode.XDJA_TF_USR ErrorCode.XDJA_TF_SO
	 * @param fileattr
	 *            文件信息 其中fid文件id length文件大小 readmask读权限 writemask写权限
	 *            deletemask删除权限（各权限类型见ErrorCode.XDJA_FILE_MASK_XXX）
	 * @return 操作结果码
	 */
	@Override
	public int createFile(String pin, int role, XDJA_FILE fileattr) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.createFile(pin, role, fileattr);

		// Index 2 of the stack trace is the caller of this method, so the log records who invoked
		// createFile rather than "createFile" itself; the same indexing is used by every writeLog
		// call below and depends on the call depth staying the same.
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * 保留接口 不建议使用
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

	/**
	 * @Title: genRSAKey
	 * @Description: 生成 RSA
	 * @param pin 相应角色的pin码
	 * @param role 相应角色类型(USR/SO)
	 * @param pubkeyid RSA公钥结构ID
	 * @param prikeyid RSA私钥结构ID
	 * @return int 错误码 0 成功 其他值为错误码
	 */
	@Override
	public int genRSAKey(String pin, int role, byte[] pubkeyid, byte[] prikeyid) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.genRSAKey(pin, role, pubkeyid, prikeyid);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * @Title: makeTFCosCmd
	 * @Description: 制作CPU卡指令
	 * @param cosCmd
	 *            需要封装的指令内容及制作之后的指令内容存放对象
	 * @return int 错误码
	 */
	@Override
	public int makeTFCosCmd(byte[] cosCmd) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.makeTFCosCmd(cosCmd);
	}

	/**
	 * 保留接口 不建议使用
	 */
	@Deprecated
	@Override
	public int aeskey(byte[] pDataIn, int inlen, byte[] pDataOut, byte[] key,
			int mode, byte[] iv) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.aeskey(pDataIn, inlen, pDataOut, key, mode, iv);
	}

	/**
	 * @Title: genFactor
	 * @Description: 生成因子
	 * @param factor 用于存放生成的因子
	 * @return int 错误码 0 成功 其他值为错误码
	 */
	@Override
	public int genFactor(byte[] factor) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.genFactor(factor);
	}

	/**
	 * @Title: calculateKey
	 * @Description: 使用传入的因子与安全卡中保存的key进行计算
	 * @param pin 相应角色的pin
	 * @param role 安全卡角色
	 * @param factor 需要计算的因子
	 * @param key 计算得到的密钥
	 * @return int 错误码 0 成功 其他值为错误码
	 */
	@Override
	public int calculateKey(String pin, int role, byte[] factor, byte[] key) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.calculateKey(pin, role, factor, key);
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * Verify安全卡的Pin值
	 * 
	 * @param pin
	 *            安全卡Pin值
	 * @param pinKeyRole
	 *            Pin码对应的权限
	 * @return 成功返回0 失败返回负数
	 */
	@Override
	public int safeCardVerify(String pin, int pinKeyRole) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.safeCardVerify(pin, pinKeyRole);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * 修改安全卡的pin码
	 * 
	 * @param oldPin
	 *            老的安全卡pin
	 * @param newPin
	 *            新的安全卡pin
	 * @param pinKeyRole
	 *            pin对应的权限
	 */
	@Override
	public int changeSafeCardPin(String oldPin, String newPin, int pinKeyRole) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.changeSafeCardPin(oldPin, newPin, pinKeyRole);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, oldPin + "  " + newPin);

		return ret;
	}

	/**
	 * 获取安全卡的卡号
	 * 
	 * @return 获取结果 其中包含安全卡卡号
	 */
	@Override
	public StringResult getSafeCardID() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);

			// Failure is reported through the result's error code, with an empty string as the
			// value.
			StringResult stringResult = new StringResult(initFlag, "");
			return stringResult;
		}
		return safeKey.getSafeCardID();
	}

	@Override
	public ByteArrayResult getCardID() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);

			// Failure is reported through the error code with a null byte array, so callers must
			// check the code before reading the data.
			ByteArrayResult byteArrayResult = new ByteArrayResult(initFlag,
					null);
			return byteArrayResult;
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
			StringResult stringResult = new StringResult(initFlag, "");
			return stringResult;
		}
		return safeKey.getCertOrg(certId);
	}

	/**
	 * 本地获取证书信息
	 * 
	 * @param containNo
	 *            容器编号
	 * @param certType
	 *            证书类型
	 * @return 获取结果 其中StringResult结构体中为证书的Base64字符串信息
	 */
	@Override
	public StringResult getSafeCardCertification(int containNo, int certType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			StringResult stringResult = new StringResult(initFlag, "");
			return stringResult;
		}
		return safeKey.getSafeCardCertification(containNo, certType);
	}

	/**
	 * 本地获取证书信息 二进制证书信息
	 * 
	 * @param containNo
	 *            容器编号
	 * @param certType
	 *            证书类型
	 * @return 获取结果 其中ByteArrayResult结构体中为证书的二进制字节信息
	 */
	@Override
	public ByteArrayResult getSafeCardBinaryCertification(int containNo,
			int certType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			ByteArrayResult byteArrayResult = new ByteArrayResult(initFlag,
					null);
			return byteArrayResult;
		}
		return safeKey.getSafeCardBinaryCertification(containNo, certType);
	}

	@Override
	public ByteArrayResult getSafeCardBinaryCertification(byte[] certId) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			ByteArrayResult byteArrayResult = new ByteArrayResult(initFlag,
					null);
			return byteArrayResult;
		}
		return safeKey.getSafeCardBinaryCertification(certId);
	}

	/**
	 * 获取证书SN号
	 * 
	 * @param containNo
	 * @param certType
	 * @return result为证书的sn
	 */
	@Override
	public StringResult getSafeCardSn(int containNo, int certType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			StringResult stringResult = new StringResult(initFlag, "");
			return stringResult;
		}
		return safeKey.getSafeCardSn(containNo, certType);
	}

	/**
	 * 生成业务密钥
	 * 
	 * @param pin
	 *            相应角色的pin
	 * @param role
	 *            安全卡角色
	 * @return ByteArray 密钥
	 */
	@Override
	public ByteArrayResult genBusinessKey(String pin, int role) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			ByteArrayResult byteArrayResult = new ByteArrayResult(initFlag,
					null);
			return byteArrayResult;
		}
		ByteArrayResult result = safeKey.genBusinessKey(pin, role);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				result.getErrorCode(), pin);

		return result;
	}

	/**
	 * 使用Key对数据进行加密
	 * 
	 * @param plainText
	 *            需要加密的数据
	 * @param encryptKey
	 *            由genBusinessKey得到的对应密钥
	 * @param businessType
	 *            业务类型
	 * @return 加密后的数据 失败返回null
	 */
	@Override
	public byte[] encryptData(byte[] plainText, byte[] encryptKey,
			int businessType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return null;
		}

		return safeKey.encryptData(plainText, encryptKey, businessType);
	}

	/**
	 * 使用Key对数据进行解密
	 * 
	 * @param cipherText
	 *            需要解密的数据
	 * @param decryptKey
	 *            由genBusinessKey得到对应密钥
	 * @param businessType
	 *            业务类型
	 * @return byte[] 解密后的数据 失败返回null
	 */
	@Override
	public byte[] decryptData(byte[] cipherText, byte[] decryptKey,
			int businessType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return null;
		}

		return safeKey.decryptData(cipherText, decryptKey, businessType);
	}

	/**
	 * 保留接口 不建议使用
	 */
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
	 * 读取文件数据
	 * 
	 * @param pin
	 *            安全卡Pin
	 * @param role
	 *            安全卡Pin对应权限
	 * @param fileId
	 *            请求读取文件ID
	 * @param readPos
	 *            请求读取文件位置索引
	 * @param readLen
	 *            请求读取文件的长度
	 * @param fileContent
	 *            读取到的文件数据
	 * @return 操作结果
	 */
	@Override
	public int readFile(String pin, int role, byte[] fileId, int readPos,
			int readLen, byte[] fileContent) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.readFile(pin, role, fileId, readPos, readLen, fileContent);
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * 写入文件数据
	 * 
	 * @param pin
	 * @param role
	 * @param fileId
	 * @param writePos
	 * @param writeLen
	 * @param fileContent
	 * @return
	 */
	@Override
	public int writeFile(String pin, int role, byte[] fileId, int writePos,
			int writeLen, byte[] fileContent) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey
				.writeFile(pin, role, fileId, writePos, writeLen, fileContent);
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * @Title: SM1
	 * @Description: 使用SM1算法对数据进行运算
	 * @param pin
	 * @param role
	 * @param pDataIn
	 * @param flag
	 * @param pDataOut
	 * @param kNo
	 * @param pIV
	 * @return
	 */
	@Override
	public int SM1(String pin, int role, byte[] pDataIn, int flag,
			byte[] pDataOut, byte kNo, byte[] pIV) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.SM1(pin, role, pDataIn, flag, pDataOut, kNo, pIV);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * @Title: SM1KEY
	 * @Description: 使用密钥对数据进行SM1 加解密 与genBusinessKey配对使用
	 * @param tmpKey
	 *            通过genBusinessKey生成的密钥
	 * @param datain
	 *            输入数据
	 * @param inLen
	 *            数据长度
	 * @param flag
	 *            加解密标记
	 * @param dataOut
	 *            输出数据
	 * @param IV
	 *            向量
	 * @return int 错误码
	 */
	@Override
	public int SM1KEY(byte[] tmpKey, byte[] datain, int inLen, int flag,
			byte[] dataOut, byte[] IV) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM1KEY(tmpKey, datain, inLen, flag, dataOut, IV);
	}

	/**
	 * @Title: PubKeyCalculate
	 * @Description: 使用 SM2 公钥对数据进行计算
	 * @param pDataIn 需要计算的数据
	 * @param pDataOut 计算结果
	 * @param outLen pDataOut长度
	 * @param containNo 容器号码
	 * @param certType 证书类型 (ErrorCode.XDJA_CERTYPE_xxx)
	 * @return
	 */
	@Override
	public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen,
			int containNo, int certType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.PubKeyCalculate(pDataIn, pDataOut, outLen, containNo,
				certType);
	}

	/**
	 * @Title: PubKeyCalculate
	 * @Description: 使用 SM2 公钥对数据进行计算
	 * @param pDataIn 需要计算的数据
	 * @param pDataOut 计算结果
	 * @param outLen pDataOut长度
	 * @param pubkeyId 公钥id
	 * @return
	 */
	@Override
	public int PubKeyCalculate(byte[] pDataIn, byte[] pDataOut, int[] outLen,
			byte[] pubkeyId) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.PubKeyCalculate(pDataIn, pDataOut, outLen, pubkeyId);
	}

	/**
	 * @Title: PriKeyCalculate
	 * @Description: 使用SM2 私钥对数据进行计算
	 * @param pin
	 * @param role
	 * @param pDataIn 需要计算的数据
	 * @param pDataOut 计算结果
	 * @param outLen pDataOut长度
	 * @param containNo 容器号码
	 * @param certType 证书类型 (ErrorCode.XDJA_CERTYPE_xxx)
	 * @return
	 */
	@Override
	public int PriKeyCalculate(String pin, int role, byte[] pDataIn,
			byte[] pDataOut, int[] outLen, int containNo, int certType) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.PriKeyCalculate(pin, role, pDataIn, pDataOut, outLen,
				containNo, certType);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * @Title: PriKeyCalculate
	 * @Description: 使用SM2 私钥对数据进行计算
	 * @param pin
	 * @param role
	 * @param pDataIn 需要计算的数据
	 * @param pDataOut 计算结果
	 * @param outLen pDataOut长度
	 * @param prikeyId 私钥id
	 * @return
	 */
	@Override
	public int PriKeyCalculate(String pin, int role, byte[] pDataIn,
			byte[] pDataOut, int[] outLen, byte[] prikeyId) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.PriKeyCalculate(pin, role, pDataIn, pDataOut, outLen,
				prikeyId);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);

		return ret;
	}

	/**
	 * @Title: freeResource
	 * @Description: 释放SafeKey申请的资源
	 * @return void 无
	 */
	@Override
	public void freeResource() {
		// Before a successful init there is nothing to free.
		if (safeKey != null) {
			safeKey.freeResource();
		}
	}

	/**
	 * 关闭设备 仅在安全卡服务进程中执行 其他进程直接返回0
	 */
	@Override
	public int CloseDev() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		String pkgName = mContext.getPackageName();
		// Only the service process closes the device; other processes share it and get 0 without
		// touching the hardware.
		if (pkgName.equals("com.ralvalor.safekeyservice")) {
			return safeKey.CloseDev();
		} else {
			return 0;
		}
	}

	/**
	 * @Title: getErrorInfo
	 * @Description: 将错误码转化为错误描述
	 * @param errorCode
	 * @return 错误码的描述， 生成规则为：[错误码]:错误描述
	 */
	public String getErrorInfo(int errorCode) {
		// Formats as "[code]:description", e.g. -97 gives "[-97]:" followed by the text ErrorCode
		// returns.
		return "[" + errorCode + "]:" + ErrorCode.getErrorInfo(errorCode);
	}

	/**
	 * 接口功能：获取版本信息
	 * 
	 * @param verion
	 *            版本信息缓冲区
	 * @param ver_len
	 *            版本信息长度
	 * @return ErrorCode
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
	 * 接口功能：锁定设备 当前无实现 直接返回0
	 * 
	 * @return 0
	 */
	@Override
	public int LockDev() {
		// Always succeeds without touching the device.
		return 0;
	}

	/**
	 * 接口功能：解锁设备 当前无实现 直接返回0
	 * 
	 * @return 0
	 */
	@Override
	public int UnlockDev() {
		// Always succeeds without touching the device.
		return 0;
	}

	/**
	 * @Title: Transmit
	 * @Description: 发送字节数据并将返回的数据进行返回
	 * @param cmd
	 *            发送的指令数据
	 * @param cmdLen
	 *            指令数据长度
	 * @param dataOut
	 *            返回的数据
	 * @param outLen
	 *            返回的数据长度
	 * @return ErrorCode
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
	 * 接口功能：获取移动安全卡基本信息
	 * 
	 * @param devInfo
	 * @return ErrorCode
	 */
	@Override
	public int GetDevInfo(XDJA_DEVINFO devInfo) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.GetDevInfo(devInfo);
	}

	/**
	 * 接口功能：激活移动安全存储介质
	 * 
	 * @param param
	 *            移动安全存储介质激活的初始化数据单元
	 * @param paramLen
	 * @return 激活结果
	 */
	@Override
	public int ActivateCard(byte[] param, int paramLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.ActivateCard(param, paramLen);
	}

	/**
	 * 接口功能：通过URL激活移动安全卡
	 * 
	 * @return 激活结果
	 */
	@Override
	public int ActivateCardByURL(String url) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = safeKey.ActivateCardByURL(url);

		// The log entry records the raw lower-layer code, before the mapping below converts it.
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, "");

		// 将底层激活返回码转换为SDK错误码
		if (ret != 0) {
			switch (ret) {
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
			case 9:
				ret = ErrorCode.ACTIVATE_ERROR_BY_TIME;
				break;
			case -301:
				ret = ErrorCode.NO_THIS_OPERATE_IN_SERVER;
				break;
			case -204:
				ret = ErrorCode.ACTIVATE_ERROR_BY_NO_AVAILABLE_LICENSE;
				break;
			case -203:
				ret = ErrorCode.ACTIVATE_ERROR_BY_KAKU;
				break;
			case -202:
				ret = ErrorCode.ACTIVATE_ERROR_BY_NO_EX_FACTORY;
				break;
			case -201:
				ret = ErrorCode.ACTIVATE_ERROR_BY_PARAMETER;
				break;
			case -101:
				ret = ErrorCode.ACTIVATE_ERROR_BY_SERVER;
				break;
			case ErrorCode.ERROR_EXCEPTION_JAR:
				break;
			case ErrorCode.ERROR_EXCEPTION:
				break;
			case 30:
				ret = ErrorCode.ACTIVATE_ERROR_BY_JSON_DECODE;
				break;
			case 1:
				ret = 0;
				break;
			case 2:
			case 3:
				ret = -97;
				break;
			case 50:
				ret = ErrorCode.ACTIVATE_ERROR_BY_CONNECT_TIME_OUT;
				break;
			// 其他错误
			default:
				ret = ErrorCode.ACTIVATE_ERROR_BY_SSL;
				break;
			}
		}

		return ret;
	}

	/**
	 * 接口功能：查询移动安全卡激活状态
	 * 
	 * @return 激活状态码
	 */
	@Override
	public int GetActivateState() {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.GetActivateState();
	}

	/**
	 * 接口功能：修改PIN码
	 * 
	 * @param pinRole
	 *            密码角色
	 * @param oldPin
	 *            原始密码
	 * @param oldLen
	 *            原始密码长度
	 * @param newPin
	 *            新密码
	 * @param newLen
	 *            新密码长度
	 * @return 修改结果
	 */
	@Override
	public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin,
			int newLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, new String(oldPin) + "  " + new String(newPin));

		return ret;
	}

	/**
	 * 接口功能：获取PIN码可尝试次数，或者是否被锁定
	 * 
	 * @param pinRole
	 *            密码角色
	 * @return 可尝试次数
	 */
	@Override
	public int GetPinTryCount(int pinRole) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.GetPinTryCount(pinRole);
	}

	/**
	 * 接口功能：校验PIN码
	 * 
	 * @param pinRole
	 *            密码角色
	 * @param pin
	 *            密码
	 * @param pinLen
	 *            密码长度
	 * @return 验证结果
	 */
	@Override
	public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.VerifyPIN(pinRole, pin, pinLen);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, new String(pin));

		return ret;
	}

	/**
	 * 接口功能：重装PIN码（解锁PIN码）
	 * 
	 * @param pinRole
	 *            密码角色
	 * @param key
	 *            校验密码
	 * @param keyLen
	 *            校验密码长度
	 * @param newPin
	 *            新密码
	 * @param newLen
	 *            新密码长度
	 * @return 重装结果
	 */
	@Override
	public int ReloadPIN(int pinRole, byte[] key, int keyLen, byte[] newPin,
			int newLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		int ret = 0;

		ret = safeKey.ReloadPIN(pinRole, key, keyLen, newPin, newLen);

		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, new String(newPin));

		return ret;
	}

	/**
	 * 接口功能：选择安全存储介质的文件系统中的文件
	 * 
	 * @param fid
	 * @return 操作结果
	 */
	@Override
	public int SelectFile(byte[] fid) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SelectFile(fid);
	}

	/**
	 * 接口功能：删除文件
	 * 
	 * @param fid
	 * @return 操作结果
	 */
	@Override
	public int DeleteFile(byte[] fid) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.DeleteFile(fid);
	}

	/**
	 * 接口功能：创建一个文件
	 * 
	 * @param fileattr
	 *            包含文件的基本信息
	 * @return 操作结果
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
	 * 接口功能：根据fid读取file数据
	 * 
	 * @param fid
	 *            文件id
	 * @param readPos
	 *            读取位置
	 * @param readLen
	 *            读取数据长度
	 * @param dataOut
	 *            读取数据
	 * @return 操作结果
	 */
	@Override
	public int ReadFile(byte[] fid, int readPos, int readLen, byte[] dataOut) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.ReadFile(fid, readPos, readLen, dataOut);
	}

	/**
	 * 接口功能：根据fid向文件写入数据
	 * 
	 * @param fid
	 *            文件id
	 * @param writePos
	 *            文件写入位置
	 * @param writeLen
	 *            写入数据的长度
	 * @param dataIn
	 *            写入的数据
	 * @return 操作结果
	 */
	@Override
	public int WriteFile(byte[] fid, int writePos, int writeLen, byte[] dataIn) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.WriteFile(fid, writePos, writeLen, dataIn);
	}

	/**
	 * 接口功能：根据fid读取证书数据
	 * 
	 * @param fid
	 *            文件id
	 * @param certBuf
	 *            证书缓冲区
	 * @param certLen
	 *            证书数据长度
	 * @return 操作结果
	 */
	@Override
	public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.ReadCert(fid, certBuf, certLen);
	}

	/**
	 * 接口功能：根据fid写入证书数据
	 * 
	 * @param fid
	 *            文件id
	 * @param certBuf
	 *            写入证书的数据缓冲区
	 * @param certLen
	 *            写入证书数据的长度
	 * @return 操作结果
	 */
	@Override
	public int WriteCert(byte[] fid, byte[] certBuf, int certLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.WriteCert(fid, certBuf, certLen);
	}

	/**
	 * 接口功能：读取SM2公钥信息
	 * 
	 * @param fid
	 * @param pubKey
	 *            公钥缓冲区
	 * @return 操作结果
	 */
	@Override
	public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pubKey) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.ReadSm2PubKey(fid, pubKey);
	}

	/**
	 * 接口功能：获取一段随机数据
	 * 
	 * @param len
	 * @param random
	 * @return 操作结果
	 */
	@Override
	public int GenRandom(int len, byte[] random) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.GenRandom(len, random);
	}

	/**
	 * 接口功能：使用AES密钥对数据进行计算
	 * 
	 * @param tmpKey
	 * @param keyLen
	 * @param dataIn
	 * @param dataLen
	 * @param flag
	 *            加解密标记
	 * @param dataOut
	 * @param IV
	 * @return 操作结果
	 */
	@Override
	public int AESKEY(byte[] tmpKey, int keyLen, byte[] dataIn, int dataLen,
			int flag, byte[] dataOut, byte[] IV) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.AESKEY(tmpKey, keyLen, dataIn, dataLen, flag, dataOut, IV);
	}

	/**
	 * 接口功能：使用移动安全存储介质主密钥直接对数据进行SM1 加/解密
	 * 
	 * @param dataIn
	 * @param inLen
	 * @param flag
	 * @param dataOut
	 * @param kID
	 * @param IV
	 * @return 操作结果
	 */
	@Override
	public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut,
			byte kID, byte[] IV) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.SM1(dataIn, inLen, flag, dataOut, kID, IV);
	}

	/**
	 * 接口功能：使用SM4密钥对数据进行加解密
	 * 
	 * @return 操作结果
	 */
	@Override
	public int SM4KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag,
			byte[] dataOut, byte[] iv) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.SM4KEY(tmpKey, dataIn, inLen, flag, dataOut, iv);
	}

	/**
	 * 接口功能：生成RSA公私钥对
	 * 
	 * @param bits
	 * @param pubfid
	 * @param prifid
	 * @param pubkey
	 * @param prikey
	 * @return 操作结果
	 */
	@Override
	public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid,
			XDJA_RSA_PUBKEY pubkey, XDJA_RSA_PRIKEY prikey) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.GenRSAKeyPair(bits, pubfid, prifid, pubkey, prikey);
	}

	/**
	 * 接口功能：使用指定的文件 对数据进行rsa公钥计算
	 * 
	 * @param fid
	 * @param pubkey
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int RSAPubKeyCalc(byte[] fid, XDJA_RSA_PUBKEY pubkey, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		return safeKey.RSAPubKeyCalc(fid, pubkey, dataIn, inLen, dataOut,
				outLen);
	}

	/**
	 * 接口功能：使用移动安全存储介质指定fid的RSA私钥对数据进行计算
	 * 
	 * @param fid
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int RSAPriKeyCalc(byte[] fid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.RSAPriKeyCalc(fid, dataIn, inLen, dataOut, outLen);
	}

	/**
	 * 接口功能：读取sm2公私钥对的ID号
	 * 
	 * @param sm2Id
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int GetSM2Id(byte[] sm2Id, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.GetSM2Id(sm2Id, outLen);
	}

	/**
	 * 接口功能：读取sm2算法参数
	 * 
	 * @param param
	 * @return 操作结果
	 */
	@Override
	public int GetSM2Param(XDJA_SM2_PARAM param) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.GetSM2Param(param);
	}

	/**
	 * 接口功能：生成sm2公私钥对
	 * 
	 * @param pubfid
	 * @param prifid
	 * @param pubkey
	 * @param prikey
	 * @return 操作结果
	 */
	@Override
	public int GenSM2KeyPair(byte[] pubfid, byte[] prifid,
			XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
	}

	/**
	 * 接口功能：使用sm2公钥对数据进行加密
	 * 
	 * @param pubfid
	 * @param pubkey
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int SM2Encrypt(byte[] pubfid, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2Encrypt(pubfid, pubkey, dataIn, inLen, dataOut,
				outLen);
	}

	/**
	 * 接口功能：使用sm2公钥对数据进行加密，采用国密标准
	 * 
	 * @param pubfid
	 * @param pubkey
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int SM2EncryptGM(byte[] pubfid, XDJA_SM2_PUBKEY pubkey,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2EncryptGM(pubfid, pubkey, dataIn, inLen, dataOut,
				outLen);
	}

	/**
	 * 接口功能：使用sm2私钥对数据进行解密
	 * 
	 * @param prifid
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int SM2Decrypt(byte[] prifid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2Decrypt(prifid, dataIn, inLen, dataOut, outLen);
	}

	/**
	 * 接口功能：使用sm2私钥对数据进行解密，采用国密标准
	 * 
	 * @param prifid
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int SM2DecryptGM(byte[] prifid, byte[] dataIn, int inLen,
			byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2DecryptGM(prifid, dataIn, inLen, dataOut, outLen);
	}

	/**
	 * 接口功能：使用sm2私钥对数据进行签名
	 * 
	 * @param pubfid
	 * @param prifid
	 * @param dataType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return 操作结果
	 */
	@Override
	public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2Sign(pubfid, prifid, dataType, dataIn, inLen,
				dataOut, outLen);
	}

	/**
	 * 接口功能：对签名数据进行验签
	 * 
	 * @param pubfid
	 * @param dataType
	 * @param pubkey
	 * @param dataIn
	 * @param inLen
	 * @param signatureData
	 * @return 操作结果
	 */
	@Override
	public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn,
			int inLen, byte[] signatureData) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM2SignVerify(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
	}

	/**
	 * 接口功能：SM3哈希算法
	 * 
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @return 操作结果
	 */
	@Override
	public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}

		return safeKey.SM3(dataIn, inLen, dataOut);
	}

	/**
	 * @Title: GetTFMountPath
	 * @Description: 获取存储介质的挂载路径
	 * @param mountPath
	 *            路径
	 * @param pathLen
	 *            路径长度
	 * @return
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
	 * 接口功能：使用数字证书对数据进行签名,采用国密标准为SM2运算
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return
	 */
	@Override
	public int SM2Sign(int role, String pin, int containNo, int certType, int dataType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2Sign(role, pin, containNo, certType, dataType, dataIn, inLen, dataOut, outLen);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}

	/**
	 * 接口功能：使用数字证书进行加密，采用国密标准为SM2运算
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return
	 */
	@Override
	public int SM2Encrypt(int role, String pin, int containNo, int certType,
			byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2Encrypt(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}

	/**
	 * 接口功能：使用数字证书进行加密,采用国密标准为SM2运算
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return
	 */
	@Override
	public int SM2EncryptGM(int role, String pin, int containNo, int certType, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2EncryptGM(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}

	/**
	 * 接口功能：使用数字证书进行解密，采用国密标准为SM2运算
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return
	 */
	@Override
	public int SM2Decrypt(int role, String pin, int containNo, int certType, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2Decrypt(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}
	
	/**
	 * 接口功能：使用数字证书进行解密,采用国密标准为SM2运算
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @param outLen
	 * @return
	 */
	@Override
	public int SM2DecryptGM(int role, String pin, int containNo, int certType, byte[] dataIn,
			int inLen, byte[] dataOut, int[] outLen) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2DecryptGM(role, pin, containNo, certType, dataIn, inLen, dataOut, outLen);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}

	/**
	 * 接口功能：对数据signatureData进行验签
	 * 
	 * @param role
	 * @param pin
	 *            安全卡pin
	 * @param containNo
	 * @param certType
	 * @param dataType
	 * @param dataIn
	 * @param inLen
	 * @param signatureData
	 * @return 验签结果
	 */
	@Override
	public int SM2SignVerify(int role, String pin, int containNo, int certType, int dataType,
			byte[] dataIn, int inLen, byte[] signatureData) {
		if (!judgeCondition()) {
			JarLog.E("Init error! flag = " + initFlag);
			return initFlag;
		}
		int ret = 0;
		
		ret = safeKey.SM2SignVerify(role, pin, containNo, certType, dataType, dataIn, inLen, signatureData);
		
		writeLog(
				Thread.currentThread().getStackTrace()[2].getMethodName(),
				ret, pin);
		
		return ret;
	}

	/** 是否在日志中写入pin 默认不写入 **/
	private boolean pinWriteFlag = false;
	/** 是否写入日志 默认开启 **/
	private boolean logWriteFlag = true;

	/**
	 * Appends one line "time : method   ret : code" to the log file; the pin argument is added
	 * only when pinWriteFlag is set, so callers may pass PINs freely while that flag stays false.
	 */
	private void writeLog(String methodName, int ret, String pin) {
		if (logWriteFlag) {
			StringBuffer sb = new StringBuffer();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String time = formatter.format(new Date());
			sb.append(time);
			sb.append(" : ");
			sb.append(methodName);
			sb.append("   ret : ");
			sb.append(ret);
			if (pinWriteFlag) {
				sb.append("   pin : " + pin);
			}
			sb.append("\n");
			WriteLog.getInstance().writeLog(sb.toString());
		}
	}
}
